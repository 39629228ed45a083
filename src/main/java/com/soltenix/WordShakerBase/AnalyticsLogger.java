/*
 * A process-wide analytics hook. Each constructor call stores the new object in a static field,
 * and the static trackScreen, logEvent and logKeyValue calls forward to that object's overridable
 * handlers. When no instance exists, those calls do nothing. The base handlers are all empty, so
 * real logging only happens in a subclass that overrides them.
 */
package com.soltenix.WordShakerBase;

import android.app.Activity;

public class AnalyticsLogger {
    protected static AnalyticsLogger instance = null;

    public AnalyticsLogger() {
        // A later construction replaces the earlier one, so the object built most recently
        // receives every static call.
        instance = this;
    }

    protected void onTrackScreen(Activity screen) {}
    protected void onLogEvent(String category) {}
    public void logMessage(String msg) {}
    public void logStat(int major, String minor, int amount, int misc) {}
    protected void onTrackScreenNamed(Activity screen, String name) {}
    public void onLogKeyValue(String key, String value) {}
    public static AnalyticsLogger getInstance() { return instance; }

    public static void trackScreen(Activity screen) {
        if (instance != null) {
            instance.onTrackScreen(screen);
        }
    }

    public static void logEvent(String category) {
        if (instance != null) {
            instance.onLogEvent(category);
        }
    }

    public static void logKeyValue(String key, String value) {
        if (instance != null) {
            instance.onLogKeyValue(key, value);
        }
    }

}
