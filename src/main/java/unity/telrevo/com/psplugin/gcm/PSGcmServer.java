package unity.telrevo.com.psplugin.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telrevo.common.PSUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PSGcmServer {

    private static final String TAG = "PSGcmServer";

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Status of the notification feedback to be sent to the server.
     */
    public enum NotificationStatus {
        /**
         * The numeric values are what the backend receives as "status", so they must stay stable.
         */
        SHOWN(0),
        NOT_SHOWN(1),
        NOTIFICATIONS_NOT_ENABLED(2),
        EXCEPTION_PARSING_MESSAGE(3),
        INVALID_MESSAGE(4),
        DUPLICATED_MESSAGE(5);

        private int value;

        NotificationStatus(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Creates the endpoint in Amazon SNS for the given device token information.
     *
     * @param deviceToken the device token to create an endpoint for.
     * @param context     context used to read the game configuration.
     */
    public static void CreateEndpoint(String deviceToken, Context context) {
        Log.i(TAG, String.format("Creating endpoint for deviceToken:\n%s", deviceToken));
        new CreateEndpointTask(deviceToken, context).execute();
    }

    /**
     * Sends a POST request to inform the backend about the feedback for a given push notification.
     *
     * @param uuid    unique identifier for the push notification.
     * @param idPush  TelreVo identifier for the push notification.
     * @param status  the status of the notification.
     * @param context context used to read the game configuration.
     */
    public static void SendNotificationFeedback(String uuid, String idPush, NotificationStatus status, Context context) {
        Log.i(TAG, String.format("Sending notification feedback for push: %s (%s)", idPush, uuid));
        new SendNotificationFeedbackTask(uuid, idPush, status, context).execute();
    }

    /**
     * Creates a POST request.
     *
     * @param url             the url to execute the POST call against.
     * @param requestBody     the form body to be used in the POST call.
     * @return a POST request.
     */
    private static Request createPostRequest(URL url, RequestBody requestBody) {
        return new Request.Builder().url(url).method("POST", requestBody).build();
    }

    /**
     * Creates a POST request body.
     *
     * @param postParameters the parameters to be attached to the form body of the POST request.
     * @return a POST request body.
     */
    private static RequestBody createPostRequestBody(Map<String, String> postParameters) {
        // The charset in FORM matches the UTF-8 used by urlEncodeUTF8.
        return RequestBody.create(FORM, urlEncode(postParameters));
    }

    /**
     * URL encodes a set of key-value pairs into a string.
     *
     * @param postParameters a set of key-value pairs to encode.
     * @return a URL encoded string with the key-value pairs.
     */
    private static String urlEncode(Map<String, String> postParameters) {
        StringBuilder sb = new StringBuilder();
        // HashMap order means parameter order in the body is unspecified.
        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // A null value reaching URLEncoder throws, so callers must not put null values in the
            // map.
            sb.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey()), urlEncodeUTF8(entry.getValue())));
        }
        return sb.toString();
    }

    /**
     * URL encodes a string using UTF-8 charset.
     *
     * @param s the string to be encoded.
     * @return a URL encoded string.
     */
    private static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch is not expected to run.
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Task that creates a new endpoint.
     */
    private static class CreateEndpointTask extends AsyncTask<Void, Integer, String> {

        private Context context;

        private Map<String, String> postParameters;

        /**
         * Parameters are read in the constructor, on the calling thread, not in the background
         * task.
         */
        public CreateEndpointTask(String deviceToken, Context context) {
            this.context = context;

            postParameters = new HashMap<>();
            postParameters.put("deviceToken", deviceToken);
            postParameters.put("gameName", PSUtils.getGameName(context));
            postParameters.put("locale", PSGcmWrapper.GetLocale(context));
            postParameters.put("environment", PSGcmWrapper.GetPlatform(context));
            postParameters.put("idfa", unity.telrevo.com.psplugin.utils.PSUtils.GetAdvertisingId(context));
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseString = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = createPostRequest(getCreateEndpointUrl(context), createPostRequestBody(postParameters));
                Response response = client.newCall(request).execute();
                // The body is read without checking the HTTP status, so error responses are logged
                // like successes.
                responseString = response.body().string();
                Log.i(TAG, String.format("Response body:\n%s", responseString));
            } catch (Exception error) {
                Log.e(TAG, "Error creating endpoint:", error);
            }
            // Null when the request failed; no result is acted on after completion.
            return responseString;
        }

        private URL getCreateEndpointUrl(Context context) throws MalformedURLException {
            return new URL(String.format("%s/api/amazonSNS/createEndPoint", PSGcmWrapper.GetGameHost(context)));
        }
    }

    /**
     * Task that sends POST request to inform the backend about the feedback for a given push notification.
     */
    private static class SendNotificationFeedbackTask extends AsyncTask<Void, Integer, String> {

        private Context context;

        private Map<String, String> postParameters;

        public SendNotificationFeedbackTask(String uuid, String idPush, NotificationStatus status, Context context) {
            this.context = context;

            postParameters = new HashMap<>();
            // Null ids are omitted from the form rather than sent, since urlEncode cannot encode
            // null.
            if (uuid != null)
                postParameters.put("uuid", uuid);
            if (idPush != null)
                postParameters.put("idPush", idPush);
            // Sends the enum's fixed number, such as 5 for DUPLICATED_MESSAGE, not its name.
            postParameters.put("status", String.valueOf(status.toInt()));
            postParameters.put("environment", PSGcmWrapper.GetPlatform(context));
            postParameters.put("idUser", PSGcmWrapper.GetLastIDUser(context));
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseString = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = createPostRequest(getSendNotificationFeedbackUrl(context), createPostRequestBody(postParameters));
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                Log.i(TAG, String.format("Response body:\n%s", responseString));
            } catch (Exception error) {
                Log.e(TAG, "Error sending notification feedback:", error);
            }
            return responseString;
        }

        private URL getSendNotificationFeedbackUrl(Context context) throws MalformedURLException {
            return new URL(String.format("%s/api/mailing/pushNotification/show", PSGcmWrapper.GetGameHost(context)));
        }
    }
}
