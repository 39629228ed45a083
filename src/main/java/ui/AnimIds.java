/*
 * Gives the score popup and splash title animations int constants copied from their R.anim ids.
 */
package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Animation resource ids.
 */
public class AnimIds {
    public static final int scorePopup = R.anim.score_popup;
    /** The splash title's animation (SplashActivity). */
    public static final int splashTitle = R.anim.splash_title;
}
