/*
 * Drives the push listener through the received, deleted, sent and send-error callbacks and checks
 * each outcome: the feedback status reported for the push, the notifications posted, the stored
 * message log and notify-id counter, and the messages handed to Unity. Pausing the game makes a
 * push count as background, so it is shown as a notification. With the game unpaused, a push goes
 * straight to Unity. With the game's activity cleared, the message travels inside the notification
 * until the user opens it.
 */
package unity.telrevo.com.psplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.telrevo.common.PSUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

import unity.telrevo.com.psplugin.gcm.PSGcmWrapper;
import unity.telrevo.com.psplugin.unity.PSUnityConfig;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;
import unity.telrevo.com.psplugin.utils.PSUtils;

public class PushTest extends PluginTestCase {
    @Test
    public void backgroundPushIsNotifiedOnceAndReported() throws Exception {
        // Pausing runs the activity's onPause, which sets PSUnityWrapper.IsPaused; only then is a
        // valid push shown as a notification, reported as status "0".
        game.pause();
        gcm.onMessageReceived("123", push("7", "42"));
        assertEquals("0", nextFeedbackStatus());
        Notification shown = notifications.getNotification(1);
        assertEquals("Title 7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 7", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker 7", shown.tickerText);
        // The notification vibrates and flashes lights, and takes its small icon from the app's
        // "app_icon" drawable.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());

        // Pushes are matched by push id, so resending push 7 is reported as "5" and posts nothing
        // new.
        gcm.onMessageReceived("123", push("7", "42"));
        assertEquals("5", nextFeedbackStatus());
        assertEquals(1, notifications.size());

        // The duplicate used up id 2.
        gcm.onMessageReceived("123", push("8", "42"));
        assertEquals("0", nextFeedbackStatus());
        assertEquals("Title 8", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushesThatAreNotShownAreReportedWithTheirReason() throws Exception {
        game.pause();
        Bundle noBody = push("1", "42");
        noBody.putString("body", "");
        Bundle noTitle = push("2", "42");
        noTitle.remove("title");
        Bundle noAction = push("3", "42");
        noAction.remove("action");
        // Each of these is rejected with status "4": an empty body, a missing title, a missing
        // action, or a user ("43") other than the stored last user ("42").
        for (Bundle invalid : new Bundle[] {noBody, noTitle, noAction, push("4", "43")}) {
            gcm.onMessageReceived("123", invalid);
            assertEquals("4", nextFeedbackStatus());
        }

        PSGcmWrapper.DisableNotifications();
        gcm.onMessageReceived("123", push("5", "42"));
        assertEquals("2", nextFeedbackStatus());
        PSGcmWrapper.EnableNotifications();
        // Notifications turned off in the plugin, or turned off for the app by the system, both
        // give status "2".
        notifications.setNotificationsEnabled(false);
        gcm.onMessageReceived("123", push("6", "42"));
        assertEquals("2", nextFeedbackStatus());
        notifications.setNotificationsEnabled(true);

        // A notify-id counter that cannot be read as a number gives status "3", and no
        // notification is posted.
        PSUnityWrapper.setPreferenceString(app, PSUnityConfig.NEXT_NOTIFY_ID_PREF, "corrupt");
        gcm.onMessageReceived("123", push("7", "42"));
        assertEquals("3", nextFeedbackStatus());
        assertEquals(0, notifications.size());
    }

    @Test
    public void foregroundPushGoesToUnity() throws Exception {
        // The game is not paused here, so the push goes to Unity as OnPushMessage with status "1",
        // and no notification is shown.
        gcm.onMessageReceived("123", push("7", "42"));
        assertEquals("1", nextFeedbackStatus());
        String received = unityMessages().get(0);
        // The push id reaches Unity with a "PUSHMESSAGE:" prefix.
        assertTrue(received, received.contains("\"callback\":\"OnPushMessage\"") && received.contains("\"idPush\":\"PUSHMESSAGE:7\""));
        assertEquals(0, notifications.size());
    }

    @Test
    public void openingTheNotificationHandsItsMessageToUnity() throws Exception {
        UnityPlayer.currentActivity = null;
        // Each push comes to a new process, whose static state starts afresh; notification 1 stays.
        Field requestCode = PSUtils.class.getDeclaredField("REQUEST_CODE_UNITY_ACTIVITY");
        requestCode.setAccessible(true);
        for (String idPush : new String[] {"7", "8"}) {
            // Both pushes therefore get the same request code for their pending intents.
            requestCode.setInt(null, 0);
            gcm.onMessageReceived("123", push(idPush, "42"));
            assertEquals("0", nextFeedbackStatus());
        }

        // Opening notification 1 must still deliver push 7, which shows that push 8's pending
        // intent did not replace its extras.
        notifications.getNotification(1).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PSUnityActivity.class.getName(), opened.getComponent().getClassName());
        // Creating the activity from this intent, with no saved state and no history flag, runs
        // handleLaunchNotification, which sends the message to Unity.
        Robolectric.buildActivity(PSUnityActivity.class, opened).setup();
        String received = unityMessages().get(0);
        assertTrue(received, received.contains("\"callback\":\"OnPushMessage\"") && received.contains("\"idPush\":\"PUSHMESSAGE:7\""));
    }

    @Test
    public void deletedMessagesEmptyTheLogAndResetTheCounter() throws Exception {
        game.pause();
        gcm.onMessageReceived("123", push("7", "42"));
        assertEquals("0", nextFeedbackStatus());

        // Deleting messages empties the message log and sets the counter back to 1, even though id
        // 1 was already used; Unity receives OnDeleteMessages.
        gcm.onDeletedMessages();
        assertEquals("{\"ps.push.msglog\":[]}", PSGcmWrapper.GetGcmMessages().toString());
        assertEquals(1, PSUnityWrapper.getPreferenceInt(app, PSUnityConfig.NEXT_NOTIFY_ID_PREF, 0));
        assertTrue(unityMessages().get(0).contains("\"callback\":\"OnDeleteMessages\""));
    }

    @Test
    public void sendResultsReachUnity() {
        gcm.onMessageSent("m1");
        gcm.onSendError("m2", "TIMEOUT");
        // A successful send carries only the message id; a failed one adds the error text under
        // "error".
        assertTrue(unityMessages().get(0).endsWith("{\"callback\":\"OnPushMessageSent\",\"data\":{\"id\":\"m1\"}}"));
        assertTrue(unityMessages().get(1).endsWith("{\"callback\":\"OnPushMessageSent\",\"data\":{\"id\":\"m2\",\"error\":\"TIMEOUT\"}}"));
    }
}
