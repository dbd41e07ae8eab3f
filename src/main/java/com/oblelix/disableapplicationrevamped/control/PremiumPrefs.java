/*
 * Stores one flag in the private "premium_prefs" file: shouldShowServiceWarning reads it and
 * defaults to true, so the warning shows until disableServiceWarning writes false.
 */
package com.oblelix.disableapplicationrevamped.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the services page warning is still shown.
 */
public class PremiumPrefs {

    private static final String KEY_SHOW_SERVICE_WARNING = "show_service_warning";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("premium_prefs", Context.MODE_PRIVATE);
    }

    public static boolean shouldShowServiceWarning(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_SERVICE_WARNING, true);
    }

    public static void disableServiceWarning(Context context) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // read right after this already returns false.
        getPrefs(context).edit().putBoolean(KEY_SHOW_SERVICE_WARNING, false).apply();
    }
}
