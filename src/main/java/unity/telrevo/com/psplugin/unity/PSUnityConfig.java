/*
 * String constants shared by the plugin: callback names sent to Unity, the Unity object and method
 * that receive them, preference keys, the intent extra that carries a launching push message, and
 * the default game host.
 */
package unity.telrevo.com.psplugin.unity;

public class PSUnityConfig {
    // unity callback keys
    public final static String OnNativeInitialized = "OnNativeInitialized";
    public final static String OnPushRegister = "OnRegistered";
    public final static String OnPushUnregister = "OnUnregistered";
    public final static String OnPushMessage = "OnPushMessage";
    public final static String OnPushDeleteMessages = "OnDeleteMessages";
    public final static String OnPushErrorSent = "OnErrorSent";
    public final static String OnPushMessageSent = "OnPushMessageSent";
    public static final String OnPushMessageProcessed = "OnPushMessageProcessed";

    // unity plugin
    public static final String PSPluginControllerName = "TelreVoPlugin.PSPluginController";
    public static final String PSPluginCallbackMethod = "InvokeCallback";

    // shared prefs
    public final static String PREFS_NAME = "PSUnityPrefs";
    public final static String APP_PLATFORM = "ps.app.platform";
    public static final String LOCALE = "ps.locale";
    public static final String LAST_ID_USER = "ps.last.id.user";
    public static final String PUSH_LOG_PREF = "ps.push.msglog";
    public static final String PUSH_MESSAGE_PREFIX = "PUSHMESSAGE:";
    /**
     * Preference key for the next notification id; RemoveAllGcmMessages resets it to 1.
     */
    public static final String NEXT_NOTIFY_ID_PREF = "ps.notification.id";
    public static final String EXTRA_LAUNCH_NOTIFCATION = "ps.notification.launch";
    /**
     * Stored as the int 1 or 0; an absent value reads as enabled.
     */
    public static final String NOTIFICATIONS_ENABLED = "ps.notification.enabled";

    // game host
    public static final String GAME_HOST = "ps.game.host";
    /**
     * Returned by GetGameHost when no host is stored or the context is null.
     */
    public static final String DEFAULT_GAME_HOST = "https://game.vendor.example";

}
