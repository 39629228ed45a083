/*
 * Sends debug log lines, tagged with the calling class's simple name, only while logging is
 * enabled and AppUtil.testMode is on.
 */
package app.game;

public abstract class Logger {
    static public String tag = "GameStudio";
    static public boolean enabled = true;

    static public void log(String message) {
        if (!isEnabled()) {
            return;
        }

        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        // Index 1 is log's caller, so "app.game.AppUtil" gives the tag "GameStudio:AppUtil".
        String s = stackTraceElements[1].getClassName();
        int x = s.lastIndexOf('.');
        if (x != -1) {
            s = s.substring(x + 1);
        }

        android.util.Log.d(tag + ":" + s, message);    }

    static public void logWithTag(String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        android.util.Log.d(tag, message);
    }

    static private boolean isEnabled() {
        if (!enabled)
            return false;

        return AppUtil.testMode;
    }
}
