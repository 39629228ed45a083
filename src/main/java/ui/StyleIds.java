/*
 * Copies the dialog theme and dialog animation style ids; dialogTheme equals ThemeIds.dialogTheme.
 */
package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Style ids.
 */
public class StyleIds {
    public static final int dialogTheme = R.style.DialogTheme;
    public static final int dialogAnimation = R.style.DialogAnimation;
}
