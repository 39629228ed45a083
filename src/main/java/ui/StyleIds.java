package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Style ids, and the flag sheet (FlagAtlas).
 */
public class StyleIds {
    public static final int dialogTheme = R.style.DialogTheme;
    public static final int dialogAnimation = R.style.DialogAnimation;
    /** The flag sheet, 16 x 16 flags of 64 x 48. */
    public static final int styleId = R.drawable.flags;
}
