/*
 * Calls the static entry points that Unity uses: settings, the push message log and device
 * utilities. Saving a setting or reading the log works only while UnityPlayer.currentActivity is
 * set. Reads that are given a context still work without the activity, so once the activity is
 * cleared, writes are dropped and the stored values stay as they were.
 */
package unity.telrevo.com.psplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unity.telrevo.com.psplugin.gcm.PSGcmMessage;
import unity.telrevo.com.psplugin.gcm.PSGcmWrapper;
import unity.telrevo.com.psplugin.unity.PSUnityConfig;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;
import unity.telrevo.com.psplugin.utils.PSUtils;

public class UnityCallsTest extends PluginTestCase {
    @Test
    public void settingsNeedTheGameActivity() {
        PSGcmWrapper.SetPlatform("STAGING");
        PSGcmWrapper.SetLocale("es");
        PSGcmWrapper.DisableNotifications();
        assertEquals("STAGING", PSGcmWrapper.GetPlatform(app));
        assertEquals("es", PSGcmWrapper.GetLocale(app));
        // With no context, the locale falls back to the device's language.
        assertEquals(Locale.getDefault().getLanguage(), PSGcmWrapper.GetLocale(null));
        assertEquals("42", PSGcmWrapper.GetLastIDUser(app));
        assertFalse(PSGcmWrapper.AreNotifcationsEnabled(app));

        // Without the game's activity, these writes are dropped, so the user stays "42" and
        // notifications stay disabled.
        UnityPlayer.currentActivity = null;
        PSGcmWrapper.SetLastIDUser("43");
        PSGcmWrapper.EnableNotifications();
        assertEquals("42", PSGcmWrapper.GetLastIDUser(app));
        assertFalse(PSGcmWrapper.AreNotifcationsEnabled(app));
    }

    @Test
    public void messageLogKeepsEachPushOnce() {
        PSGcmMessage msg = new PSGcmMessage(1, "123", push("7", "42"), true);
        assertTrue(PSGcmWrapper.AddGcmMessageUnique(app, msg));
        // A message with a different notify id but the same push is treated as a duplicate, and
        // the log keeps only the first.
        assertFalse(PSGcmWrapper.AddGcmMessageUnique(app, new PSGcmMessage(2, "123", push("7", "42"), true)));
        assertEquals("[" + msg + "]", PSGcmWrapper.GetGcmMessages().optJSONArray(PSUnityConfig.PUSH_LOG_PREF).toString());

        PSGcmWrapper.RemoveAllGcmMessages();
        assertEquals(0, PSGcmWrapper.GetGcmMessages().optJSONArray(PSUnityConfig.PUSH_LOG_PREF).length());
        // Without the activity the log cannot be read, so the result is null instead of an empty
        // array.
        UnityPlayer.currentActivity = null;
        assertNull(PSGcmWrapper.GetGcmMessages());
    }

    @Test
    public void corruptMessageLogIsClearedWithoutTheGame() {
        UnityPlayer.currentActivity = null;
        PSUnityWrapper.setPreferenceString(app, PSUnityConfig.PUSH_LOG_PREF, "[1]");
        PSGcmMessage msg = new PSGcmMessage(1, "123", push("7", "42"), true);
        // A log stored as "[1]" holds no readable messages: the first add fails and clears it, so
        // the second add succeeds without the game.
        assertFalse(PSGcmWrapper.AddGcmMessageUnique(app, msg));
        assertTrue(PSGcmWrapper.AddGcmMessageUnique(app, msg));
    }

    @Test
    public void deviceUtilities() {
        // Posts directly under id 1, with no push involved.
        PSUtils.ShowNotification(app, "Title", "Body", "Ticker", 1, null);
        assertEquals(1, notifications.size());
        PSUtils.ClearAllNotifications();
        assertEquals(0, notifications.size());

        PSUtils.ShowToast("Hello");
        // The toast is shown only after the main looper runs the posted work.
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
