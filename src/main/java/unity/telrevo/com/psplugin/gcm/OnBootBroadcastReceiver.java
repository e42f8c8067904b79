/*
 * Registers the device for push messages and hands the resulting token to the backend so it can
 * create an endpoint. The token is kept in a public static field that other code can read.
 */
package unity.telrevo.com.psplugin.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telrevo.common.PSUtils;

/**
 * Registers with Google Cloud Messaging and creates the backend endpoint for the resulting device token.
 */
public class OnBootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "PSGcmBroadcastReceiver";

    public static String deviceToken;

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the blocking registration call runs in an
        // AsyncTask. Register must finish before CreateEndpoint uses its token.
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                deviceToken = PSGcmWrapper.Register(context, PSUtils.getGoogleProjectConsoleId(context));
                PSGcmServer.CreateEndpoint(deviceToken, context);
                return deviceToken;
            }
        }.execute();
    }
}
