package unity.telrevo.com.psplugin.unity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State shared with the Unity side and the plugin settings kept in the PREFS_NAME preferences.
 */
public class PSUnityWrapper {
    private static final String TAG = "PSUnityWrapper";

    /**
     * These statics are process-wide, so tests reset IsPaused before each run.
     */
    public static boolean IsDebug = false;
    // True while the game's activity is paused, so pushes become system notifications.
    public static boolean IsPaused = false;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PSUnityConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getPreferenceInt(Context context, String key, int defaultValue) {
        // If the key holds another type, such as a string, SharedPreferences throws
        // ClassCastException instead of returning defaultValue.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setPreferenceInt(Context context, String key, int value) {
        // apply() writes to disk later, but reads in this process see the new value at once.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
