/*
 * Writes a caller-chosen display cutout mode into a window's layout parameters.
 */
package app.window;

import android.view.WindowManager;

public abstract class CutoutUtils {

    public static void setCutoutMode(WindowManager.LayoutParams lp, int cutoutMode) {
        lp.layoutInDisplayCutoutMode = cutoutMode;
    }
}
