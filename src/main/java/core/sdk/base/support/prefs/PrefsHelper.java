/*
 * Offers static reads and writes of ints and strings in one private preferences file.
 */
package core.sdk.base.support.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import core.sdk.base.app.AppEnv;

/**
 * The SDK's one preference store: the SharedPreferences of the app context.
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "xsbusi_prefs";

    private static SharedPreferences prefs() {
        // Looked up on each call; AppEnv.appContext must be set, or this throws a
        // NullPointerException.
        return AppEnv.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply writes to disk in the background, but the new value can be read at once.
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
