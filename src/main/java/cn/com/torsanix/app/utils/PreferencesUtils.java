/*
 * Stores the app's string and int settings in one private SharedPreferences file; every getter and
 * setter goes through preferences(context), so they all share the same store. Getters return the
 * given default when a key is unset.
 */
package cn.com.torsanix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file.
 */
public class PreferencesUtils {

    private static final String PREFERENCE_NAME = "torsanix";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** The value saved under key, or null when none is. */
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() saves in the background, and a read made right after it already sees the new
        // value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
