/*
 * Copies three R.color ids, for the score popup and two word colours, into constants.
 */
package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Colour resource ids.
 */
public class ColorIds {
    public static final int scorePopup = R.color.scorePopup;
    public static final int wordOnBoard = R.color.wordOnBoard;
    public static final int wordDefault = R.color.wordDefault;
}
