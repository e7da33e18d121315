/*
 * Keeps a launch counter in the private SharedPreferences file PREFS_NAME; each getInstance call
 * wraps that same file in a new object.
 */
package com.nordanix.ifiledownloader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in their own SharedPreferences file. It counts how often the app was
 * launched.
 */
public class AppPreferences {
    static final String PREFS_NAME = "app_preferences";
    static final String LAUNCH_COUNT = "launchCount";
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public void incrementLaunchCount() {
        // Reads the stored count, or 0 when the key is absent, and writes back one more; apply
        // saves in the background.
        prefs.edit().putInt(LAUNCH_COUNT, prefs.getInt(LAUNCH_COUNT, 0) + 1).apply();
    }
}
