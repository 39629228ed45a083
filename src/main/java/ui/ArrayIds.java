/*
 * Copies the R.array ids of the board size and time limit lists.
 */
package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * String array resource ids.
 */
public class ArrayIds {
    public static final int boardSizes = R.array.boardSizes;
    public static final int timeLimits = R.array.timeLimits;
}
