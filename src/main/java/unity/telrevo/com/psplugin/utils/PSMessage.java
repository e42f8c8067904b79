package unity.telrevo.com.psplugin.utils;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import unity.telrevo.com.psplugin.gcm.PSGcmMessage;
import unity.telrevo.com.psplugin.unity.PSUnityConfig;

/**
 * A callback for the Unity plugin controller: its name and its data (a PSGcmMessage, a JSONObject
 * or null) go to Unity as one JSON string.
 */
public class PSMessage {
    private static final String TAG = "PSMessage";

    private String callbackName;
    private Object data;

    public PSMessage(String callbackName, Object data) {
        this.callbackName = callbackName;
        this.data = data;
    }

    public void Send() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("callback", callbackName);
            // A PSGcmMessage nests as a JSON object rather than a quoted string. A null value
            // removes the "data" key from the message.
            msg.put("data", data instanceof PSGcmMessage ? ((PSGcmMessage) data).toJsonObj() : data);
            // Unity receives one string, for example
            // {"callback":"OnPushMessageSent","data":{"id":"m1"}}.
            UnityPlayer.UnitySendMessage(PSUnityConfig.PSPluginControllerName, PSUnityConfig.PSPluginCallbackMethod, msg.toString());
        } catch (JSONException jsonEx) {
            // On failure nothing reaches Unity.
            Log.e(TAG, "Failed to send " + callbackName + " to Unity", jsonEx);
        }
    }
}
