/*
 * Static helpers for the push plugin. They store and read the game's notification settings
 * (enabled flag, last user id, platform, locale, game host) through PSUnityWrapper preference
 * calls, register and unregister with Google Cloud Messaging, and keep a JSON log of received push
 * messages. Setters write through UnityPlayer.currentActivity and do nothing when no activity
 * exists. Getters take a Context and fall back to defaults when it is null. The registration id is
 * cached together with the app's versionCode, and it counts as missing once the version changes.
 * The message log is one JSON array string that AddGcmMessageUnique deduplicates by "idPush" and
 * wipes if it is corrupted.
 */
package unity.telrevo.com.psplugin.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unity.telrevo.com.psplugin.unity.PSUnityConfig;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;

public class PSGcmWrapper {
    /**
     * Holds the versionCode saved at registration time, which GetRegistrationId compares with the
     * running app's versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String TAG = "PSGcmWrapper";

    /**
     * Stores 1 or 0. AreNotifcationsEnabled reads it with a default of 1, so a flag that was never
     * set means enabled.
     */
    public static void SetNotifcationsEnabled(boolean enabled) {
        if (UnityPlayer.currentActivity != null)
            PSUnityWrapper.setPreferenceInt(UnityPlayer.currentActivity, PSUnityConfig.NOTIFICATIONS_ENABLED, enabled ? 1 : 0);
    }

    /**
     * A null context gives true. If the device blocks this app's notifications the result is false
     * whatever the game flag says. Otherwise the game flag decides: device on with flag 0 gives
     * false, device on with flag unset gives true.
     */
    public static boolean AreNotifcationsEnabled(Context context) {
        boolean isEnabled = true;
        if(context == null)
            return isEnabled;
        boolean isNotificationEnabledByDevice = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(isNotificationEnabledByDevice) {
            boolean isEnableByGame = PSUnityWrapper.getPreferenceInt(context, PSUnityConfig.NOTIFICATIONS_ENABLED, 1) == 1;
            isEnabled = isEnableByGame;
        }
        else {
            isEnabled = false;
        }
        return isEnabled;
    }

    public static void SetLastIDUser(String IdUser) {
        if (UnityPlayer.currentActivity != null)
            PSUnityWrapper.setPreferenceString(UnityPlayer.currentActivity, PSUnityConfig.LAST_ID_USER, IdUser);
    }

    /**
     * "0" is the result both when nothing is stored and when the context is null, so IsValidIDUser
     * only matches "0" in those cases.
     */
    public static String GetLastIDUser(Context context) {
        if (context != null) {
            return PSUnityWrapper.getPreferenceString(context, PSUnityConfig.LAST_ID_USER, "0");
        }
        return "0";
    }

    public static void SetPlatform(String platform) {
        if (UnityPlayer.currentActivity != null)
            PSUnityWrapper.setPreferenceString(UnityPlayer.currentActivity, PSUnityConfig.APP_PLATFORM, platform);
    }

    public static String GetPlatform(Context context) {
        if (context != null) {
            return PSUnityWrapper.getPreferenceString(context, PSUnityConfig.APP_PLATFORM, "ANDROID");
        }
        return "ANDROID";
    }

    public static void SetLocale(String locale) {
        if (UnityPlayer.currentActivity != null)
            PSUnityWrapper.setPreferenceString(UnityPlayer.currentActivity, PSUnityConfig.LOCALE, locale);
    }

    /**
     * With a null context there are no resources to read, so the default locale's language is used.
     */
    public static String GetLocale(Context context) {
        if(context != null){
            // The device language is computed before the lookup even when a stored locale exists,
            // so the context's resources must be available.
            return PSUnityWrapper.getPreferenceString(context, PSUnityConfig.LOCALE, getNativeLocale(context));
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns only the language part of the configured locale, for example "en" for English
     * (United States).
     */
    private static String getNativeLocale(Context context){
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void SetGameHost(String gameHost) {
        if (UnityPlayer.currentActivity != null)
            PSUnityWrapper.setPreferenceString(UnityPlayer.currentActivity, PSUnityConfig.GAME_HOST, gameHost);
    }

    public static String GetGameHost(Context context) {
        if(context != null){
            return PSUnityWrapper.getPreferenceString(context, PSUnityConfig.GAME_HOST, PSUnityConfig.DEFAULT_GAME_HOST);
        }
        return PSUnityConfig.DEFAULT_GAME_HOST;
    }

    public static Boolean IsValidIDUser(Context context, String IdUser) {
        // The comparison ignores case; a null IdUser gives false.
        return GetLastIDUser(context).equalsIgnoreCase(IdUser);
    }

    /**
     * Returns "" when senderIds is null or registration throws IOException. When context is null
     * the current Unity activity is used. gcm.register blocks on network I/O.
     */
    public static String Register(Context context, String senderIds) {
        String regId = "";
        try {
            if (senderIds == null) {
                return regId;
            }
            Context activity;
            if (context == null) {
                activity = UnityPlayer.currentActivity;
            } else {
                activity = context;
            }
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
            regId = gcm.register(senderIds);
            // The id is saved only after a successful register, so on failure the previously
            // stored id is kept.
            storeRegistrationId(activity, regId);
        } catch(IOException ex) {
            Log.e(TAG, "failed to register the to gcm");
            Log.e(TAG, "exception = " + ex.getMessage());
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return regId;
    }

    public static void Unregister() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
            gcm.unregister();
        } catch(IOException ex) {
            Log.e(TAG, "failed to unregister from gcm");
            Log.e(TAG, "exception = " + ex.getMessage());
        }
    }

    /**
     * True only when a stored id exists and was saved under the current versionCode.
     */
    public static boolean IsRegistered(Context context) {
        String regId = GetRegistrationId(context);
        return !TextUtils.isEmpty(regId);
    }

    public static void EnableNotifications() {
        SetNotifcationsEnabled(true);
    }

    public static void DisableNotifications() {
        SetNotifcationsEnabled(false);
    }

    public static String GetRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes an id stored without a version fail the check,
        // since Android versionCodes are positive.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Example: an id saved at versionCode 12 read by an app at 13 gives "", so IsRegistered is
        // false until Register runs again. The old id stays in preferences until it is
        // overwritten.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // The id and the version are written in one editor so they always pair up. apply() updates
        // memory at once and writes to disk asynchronously.
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // The file is named by UnityPlayer's simple class name, "UnityPlayer".
        return context.getSharedPreferences(
                UnityPlayer.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // A missing package becomes an unchecked exception, so GetRegistrationId and
            // storeRegistrationId can throw RuntimeException.
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    /**
     * Returns null without a current activity. Otherwise it returns an object whose single key
     * PUSH_LOG_PREF holds the log array. An empty or unparseable stored string, such as the ""
     * written by RemoveAllGcmMessages, yields an empty array.
     */
    public static JSONObject GetGcmMessages()
    {
        JSONObject gcmMsgs = null;
        Context curActivity = UnityPlayer.currentActivity;
        if (curActivity != null) {
            JSONArray msgLog;
            String msgLogStr;
            try {
                msgLogStr = PSUnityWrapper.getPreferenceString(curActivity, PSUnityConfig.PUSH_LOG_PREF, "");
                msgLog = new JSONArray(msgLogStr);
            } catch (JSONException ex) {
                msgLog = new JSONArray();
            }
            gcmMsgs = new JSONObject();
            try {
                gcmMsgs.put(PSUnityConfig.PUSH_LOG_PREF, msgLog);
            } catch (JSONException ex) {
                msgLog = new JSONArray();
            }
        }
        return gcmMsgs;
    }

    /**
     * Returns true only when the message was appended and saved. It returns false for a null
     * context, a duplicate idPush, or a log entry that is not a JSON object.
     */
    public static boolean AddGcmMessageUnique(Context context, PSGcmMessage msg)
    {
        boolean isAdded = false;
        if (context != null) {
            JSONObject msgObj;
            JSONArray msgLog;
            int numMsgs;
            String msgLogStr = PSUnityWrapper.getPreferenceString(context, PSUnityConfig.PUSH_LOG_PREF, "");
            try {
                msgLog = new JSONArray(msgLogStr);
            } catch (JSONException ex) {
                msgLog = new JSONArray();
            }
            try {
                numMsgs = msgLog.length();
                // Scans from newest to oldest; entries without "idPush" never count as duplicates.
                // Example: the log holds idPush "a" and "b" and msg has "b", so the method returns
                // false at i = 1 and writes nothing.
                for (int i = numMsgs - 1; i >= 0; i--) {
                    msgObj = msgLog.getJSONObject(i);

                    if (msgObj.has("idPush")
                            && msgObj.getString("idPush").equals(msg.getIdPush())) {
                        return isAdded;
                    }
                }
            } catch (JSONException ex) {
                // Wiping the log also resets the notification id counter to 1, through
                // RemoveAllGcmMessages.
                Log.e(TAG, "Failed to add message due to message corruption, clearing message log. ", ex);
                RemoveAllGcmMessages(context);
                return isAdded;
            }
            // New messages go to the end, so the array stays in arrival order; nothing here caps
            // its length.
            msgLog.put(msg.toJsonObj());
            PSUnityWrapper.setPreferenceString(context, PSUnityConfig.PUSH_LOG_PREF, msgLog.toString());
            isAdded = true;
        }
        return isAdded;
    }

    public static void RemoveAllGcmMessages(Context context)
    {
        if (context != null) {
            // Writes "" rather than "[]". Readers parse it, catch the JSONException and use an
            // empty array.
            PSUnityWrapper.setPreferenceString(context, PSUnityConfig.PUSH_LOG_PREF, "");
            // Resets the next notification id together with the log, so ids start from 1 again.
            PSUnityWrapper.setPreferenceInt(context, PSUnityConfig.NEXT_NOTIFY_ID_PREF, 1);
        }
    }

    public static void RemoveAllGcmMessages()
    {
        // Does nothing when no Unity activity exists.
        RemoveAllGcmMessages(UnityPlayer.currentActivity);
    }
}
