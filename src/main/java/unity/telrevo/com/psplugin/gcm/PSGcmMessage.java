/*
 * Normalizes a push message into a map of string values. The map is built either from a push data
 * bundle, with defaults for each missing field, or from a JSON object. Typed getters, validation
 * and JSON output all read that map. The flags integer is unpacked into three booleans for
 * vibration, sound and lights.
 */
package unity.telrevo.com.psplugin.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unity.telrevo.com.psplugin.unity.PSUnityConfig;

public class PSGcmMessage {
    private static final String TAG = "PSGcmMessage";

    public static final int INVALID_ACTION = -1;

    public static final int FLAGS_WITH_VIBRATION = 0x0001;
    public static final int FLAGS_WITH_SOUND = 0x0002;
    public static final int FLAGS_WITH_LIGHTS = 0x0004;
    /**
     * Equals 7, so a message without flags gets vibration, sound and lights.
     */
    public static final int DEFAULT_FLAGS = FLAGS_WITH_VIBRATION | FLAGS_WITH_SOUND | FLAGS_WITH_LIGHTS;

    /**
     * Every value stored here is a String, including numbers and booleans, so toJsonObj emits them
     * all as JSON strings.
     */
    private Map<String, Serializable> msgData;

    /**
     * Stays 0 only when fromJsonObject receives null; otherwise both construction paths set it and
     * derive the three booleans from it.
     */
    public int Flags = 0;
    private boolean withVibration;
    private boolean withSound;
    private boolean withLights;

    // Constructor for construction from a push notification data bundle.
    public PSGcmMessage(int id, String from, Bundle data, boolean isStartup) {
        msgData = new HashMap<>();
        msgData.put("id", Integer.toString(id));
        msgData.put("from", from);
        msgData.put("body", PSGcmMessage.getDataString(data, "body", ""));
        msgData.put("title", PSGcmMessage.getDataString(data, "title", ""));
        msgData.put("ticker", PSGcmMessage.getDataString(data, "ticker", ""));
        msgData.put("expirationDate", Long.toString(this.getDataLong(data, "expirationDate", 0)));
        msgData.put("uuid", PSGcmMessage.getDataString(data, "uuid", PSGcmMessage.getDataString(data, "id", "")));
        // This must come after the uuid put, because getUUID reads uuid from the map. Without an
        // idPush entry the push id becomes the prefix followed by the uuid, or just the prefix
        // when the uuid is empty too.
        msgData.put("idPush", PSUnityConfig.PUSH_MESSAGE_PREFIX + PSGcmMessage.getDataString(data, "idPush", getUUID()));
        msgData.put("idUser", Long.toString(this.getDataLong(data, "idUser", 0)));
        msgData.put("psPromo", PSGcmMessage.getDataString(data, "psPromo", ""));
        msgData.put("cb", PSGcmMessage.getDataString(data, "cb", ""));
        msgData.put("autoview", PSGcmMessage.getDataString(data, "autoview", "true"));
        msgData.put("startup", Boolean.toString(isStartup));

        // For example, flags "3" gives vibration and sound but no lights, and a missing or
        // non-numeric value gives 7.
        this.Flags = this.getDataInt(data, "flags", DEFAULT_FLAGS);
        msgData.put("flags", Integer.toString(this.Flags));
        this.withVibration = (this.Flags & FLAGS_WITH_VIBRATION) == FLAGS_WITH_VIBRATION;
        this.withSound = (this.Flags & FLAGS_WITH_SOUND) == FLAGS_WITH_SOUND;
        this.withLights = (this.Flags & FLAGS_WITH_LIGHTS) == FLAGS_WITH_LIGHTS;

        // A missing or non-numeric action stays at INVALID_ACTION (-1), which isValid later
        // rejects.
        msgData.put("action", Integer.toString(this.getDataInt(data, "action", INVALID_ACTION)));
        msgData.put("location", Integer.toString(this.getDataInt(data, "location", -1)));
        msgData.put("data", PSGcmMessage.getDataString(data, "data", ""));
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public PSGcmMessage(String JsonString) throws JSONException {
        msgData = new HashMap<>();
        this.fromJsonObject(new JSONObject(JsonString));
    }

    public PSGcmMessage(JSONObject JsonObject) {
        msgData = new HashMap<>();
        this.fromJsonObject(JsonObject);
    }

    /**
     * Copies every key with its value turned into text, so numbers and nested objects become
     * strings; keys whose lookup throws are skipped. A null object leaves the map empty and Flags
     * at 0. Otherwise Flags is re-read with optInt, which gives 7 when the key is missing.
     */
    private void fromJsonObject(JSONObject JsonObject) {
        if (JsonObject != null) {
            Iterator<String> iter = JsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    msgData.put(key, JsonObject.get(key).toString());
                } catch (JSONException e) {
                }
            }
            this.Flags = JsonObject.optInt("flags", DEFAULT_FLAGS);
            this.withVibration = (this.Flags & FLAGS_WITH_VIBRATION) == FLAGS_WITH_VIBRATION;
            this.withSound = (this.Flags & FLAGS_WITH_SOUND) == FLAGS_WITH_SOUND;
            this.withLights = (this.Flags & FLAGS_WITH_LIGHTS) == FLAGS_WITH_LIGHTS;
        }
    }


    /**
     * Returns the default both for a missing key and for a null value. Bundle.getString also
     * yields null when the key holds a non-String, so such values fall back too.
     */
    public static String getDataString(Bundle data, String key, String defaultValue) {
        String value = defaultValue;
        if (data.containsKey(key)) {
            value = data.getString(key);
            if (value == null)
                value = defaultValue;
        }
        return value;
    }

    /**
     * The default is passed in as text, so a missing key parses back to the default. Any parse
     * failure, such as "abc" or a number beyond int range, also leaves the default.
     */
    private int getDataInt(Bundle data, String key, int defaultValue) {
        int intValue = defaultValue;
        try {
            intValue = Integer.parseInt(PSGcmMessage.getDataString(data, key, String.valueOf(defaultValue)));
        } catch (Exception ex) {
        }

        return intValue;
    }

    private long getDataLong(Bundle data, String key, long defaultValue) {
        long longValue = defaultValue;
        try {
            longValue = Long.parseLong(PSGcmMessage.getDataString(data, key, String.valueOf(defaultValue)));
        } catch (Exception ex) {
        }

        return longValue;
    }

    /**
     * A map without an id entry reads as the text "null", and parseInt then throws
     * NumberFormatException; getAction behaves the same way.
     */
    public int getId() {
        return Integer.parseInt(String.valueOf(msgData.get("id")));
    }

    /**
     * String.valueOf turns a missing entry into the text "null" rather than returning null; the
     * getters below do the same.
     */
    public String getUUID() {
        return String.valueOf(msgData.get("uuid"));
    }

    public String getUserID() {
        return String.valueOf(msgData.get("idUser"));
    }

    public String getIdPush() {
        return String.valueOf(msgData.get("idPush"));
    }

    public int getAction() {
        return Integer.parseInt(String.valueOf(msgData.get("action")));
    }

    public String getFrom() {
        return String.valueOf(msgData.get("from"));
    }

    public String getMsg() {
        return String.valueOf(msgData.get("body"));
    }

    public String getTitle() {
        return String.valueOf(msgData.get("title"));

    }

    public String getTicker() {
        return String.valueOf(msgData.get("ticker"));
    }


    public Boolean withVibration() {
        return this.withVibration;
    }

    public Boolean withSound() {
        return this.withSound;
    }

    public Boolean withLights() {
        return this.withLights;
    }

    /**
     * Checks run in order: body, title, action, then user id. The first failure is logged and
     * returns false. The user check passes the stored idUser text to PSGcmWrapper.IsValidIDUser.
     */
    public Boolean isValid(Context context) {
        if (this.getMsg().length() == 0) {
            Log.i(TAG, "Message Invalid: " + "No 'msg' provided.");
            return false;
        } else if (this.getTitle().length() == 0) {
            Log.i(TAG, "Message Invalid: " + "No 'title' provided.");
            return false;
        } else if (this.getAction() < 0) {
            Log.i(TAG, "Message Invalid: " + "Missing or invalid 'action' provided.");
            return false;
        } else {
            String idUser = String.valueOf(msgData.get("idUser"));
            if (!PSGcmWrapper.IsValidIDUser(context, idUser)) {
                Log.i(TAG, "Message Invalid: " +
                        " Invalid user. Message was for " + idUser + " while " + PSGcmWrapper.GetLastIDUser(context) + " was expected.");
                return false;
            } else {
                return true;
            }
        }
    }

    public JSONObject toJsonObj() {
        return new JSONObject(this.msgData);
    }

    @Override
    public String toString() {
        return this.toJsonObj().toString();
    }
}
