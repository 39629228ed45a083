/*
 * Holds two ids as int constants: the DialogTheme style, also copied by StyleIds.dialogTheme, and
 * the themes array.
 */
package res;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Theme ids: the dialog theme and the list of board themes.
 */
public class ThemeIds {
    public static final int dialogTheme = R.style.DialogTheme;
    /** The board themes, as the Theme setting lists them. */
    public static final int themes = R.array.themes;
}
