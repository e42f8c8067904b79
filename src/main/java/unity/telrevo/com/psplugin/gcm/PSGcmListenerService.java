/*
 * Handles incoming push messages. Each valid message becomes a system notification when no Unity
 * activity is in the foreground, and is otherwise forwarded to Unity. Each outcome of
 * onMessageReceived reports a NotificationStatus to the backend through sendNotificationFeedback.
 * A persisted counter supplies notification ids, and AddGcmMessageUnique filters repeats. Deletion
 * and upstream-send callbacks are relayed to Unity.
 */
package unity.telrevo.com.psplugin.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import unity.telrevo.com.psplugin.unity.PSUnityConfig;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;
import unity.telrevo.com.psplugin.utils.PSMessage;
import unity.telrevo.com.psplugin.utils.PSUtils;

public class PSGcmListenerService extends GcmListenerService {
    private static final String TAG = "PSGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // When notifications are off, the message is dropped before any id is consumed, but the
        // backend still gets NOTIFICATIONS_NOT_ENABLED.
        if (!PSGcmWrapper.AreNotifcationsEnabled(this)) {
            // Notifications are not wanted, move on but report it to the backend.
            sendNotificationFeedback(data, PSGcmServer.NotificationStatus.NOTIFICATIONS_NOT_ENABLED);
            return;
        }
        if (PSUnityWrapper.IsDebug)
            Log.i(TAG, "GCM Message received from: " + from);

        try {
            // The counter is read and bumped before validation, so invalid or duplicate messages
            // also consume an id. With no stored value the first message gets 1 and 2 is saved.
            int notifyId = PSUnityWrapper.getPreferenceInt(this, PSUnityConfig.NEXT_NOTIFY_ID_PREF, 1);
            PSUnityWrapper.setPreferenceInt(this, PSUnityConfig.NEXT_NOTIFY_ID_PREF, notifyId + 1);

            // If Unity is currently active show the message there.
            boolean showNotification = (UnityPlayer.currentActivity == null || PSUnityWrapper.IsPaused);

            // showNotification is passed as the message's startup flag, so the serialized message
            // records whether it went to the tray rather than straight to Unity.
            PSGcmMessage gcmMsg = new PSGcmMessage(notifyId, from, data, showNotification);
            if (gcmMsg.isValid(this)) {

                if (PSUnityWrapper.IsDebug)
                    Log.i(TAG, "GCM Message Body: " + gcmMsg.toString());

                if (showNotification) {
                    // Only the first copy of a message is shown; a repeat is reported as
                    // DUPLICATED_MESSAGE without posting anything.
                    if (PSGcmWrapper.AddGcmMessageUnique(this, gcmMsg)) {
                        Log.i(TAG, "Queueing notification: " + gcmMsg.getIdPush() + " - for user " + gcmMsg.getUserID());
                        PSUtils.ShowNotification(this,
                                gcmMsg.getTitle(),
                                gcmMsg.getMsg(),
                                gcmMsg.getTicker(),
                                notifyId, gcmMsg);
                        sendNotificationFeedback(data, PSGcmServer.NotificationStatus.SHOWN);
                    } else {
                        sendNotificationFeedback(data, PSGcmServer.NotificationStatus.DUPLICATED_MESSAGE);
                    }
                } else {
                    // With Unity in the foreground the message goes to Unity instead of the tray,
                    // and it is reported as NOT_SHOWN.
                    PSMessage msg = new PSMessage(PSUnityConfig.OnPushMessage, gcmMsg);
                    msg.Send();
                    sendNotificationFeedback(data, PSGcmServer.NotificationStatus.NOT_SHOWN);
                }
            } else {
                Log.i(TAG, "Invalid GCM Message received from: " + from + " - msg: " + gcmMsg.toString());
                sendNotificationFeedback(data, PSGcmServer.NotificationStatus.INVALID_MESSAGE);
            }
        } catch (Exception e) {
            // Any exception from parsing, preferences or display is caught here and the message is
            // skipped, with EXCEPTION_PARSING_MESSAGE sent to the backend.
            Log.e(TAG, "Fatal error on GCM received message (skipping): " + e.toString() + " - Trace: " + Log.getStackTraceString(e));
            sendNotificationFeedback(data, PSGcmServer.NotificationStatus.EXCEPTION_PARSING_MESSAGE);
        }
    }

    /**
     * Reads the ids from the raw bundle rather than from a PSGcmMessage, so feedback still works
     * when parsing failed. uuid falls back to the bundle's id key, then to an empty string.
     */
    private void sendNotificationFeedback(Bundle data, PSGcmServer.NotificationStatus status) {
        final String idPush = PSGcmMessage.getDataString(data, "idPush", "");
        final String uuid = PSGcmMessage.getDataString(data, "uuid", PSGcmMessage.getDataString(data, "id", ""));

        PSGcmServer.SendNotificationFeedback(uuid, idPush, status, this.getApplicationContext());
    }

    @Override
    public void onDeletedMessages() {
        // Clears the stored messages before telling Unity, because the server reported that
        // pending messages were deleted.
        PSGcmWrapper.RemoveAllGcmMessages(this);

        PSMessage msg = new PSMessage(PSUnityConfig.OnPushDeleteMessages, null);
        msg.Send();
    }

    @Override
    public void onMessageSent(String msgId) {
        try {
            PSMessage msg = new PSMessage(PSUnityConfig.OnPushMessageSent, new JSONObject().put("id", msgId));
            msg.Send();
        } catch (JSONException jsonEx) {
            Log.e(TAG, "Failed to inform Unity with sent message", jsonEx);
        }
    }

    @Override
    public void onSendError(String msgId, String error) {
        try {
            // Send errors reuse the OnPushMessageSent callback and differ from a success only by
            // the extra error key.
            PSMessage msg = new PSMessage(PSUnityConfig.OnPushMessageSent, new JSONObject().put("id", msgId).put("error", error));
            msg.Send();
        } catch (JSONException jsonEx) {
            Log.e(TAG, "Failed to inform Unity with sent message error", jsonEx);
        }
    }
}
