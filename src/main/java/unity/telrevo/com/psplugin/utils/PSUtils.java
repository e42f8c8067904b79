/*
 * Static helpers around the Unity activity. They post a notification whose tap reopens the game
 * with the push message attached as an extra, cancel every notification, show a toast on the UI
 * thread, and read the advertising id. UnityPlayer.currentActivity serves as the launch target,
 * the service source or the toast owner.
 */
package unity.telrevo.com.psplugin.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telrevo.common.PSUnityActivity;
import com.unity3d.player.UnityPlayer;

import unity.telrevo.com.psplugin.gcm.PSGcmMessage;
import unity.telrevo.com.psplugin.unity.PSUnityConfig;

public class PSUtils {

	private static final String TAG = "PSUnityWrapper";

	private final static int NOTIFICATION_ID = 1;
	private final static int REQUEST_CODE = 1001;

	private static int REQUEST_CODE_UNITY_ACTIVITY = 0;
	private static final int ID_NOTIFICATION = 1;

	// TODO: Add support for specific large icon and small icon
	public static void ShowNotification(Context context, String title, String body, String tickerText, int notifyId, PSGcmMessage gcmMsg) {
		Log.v(TAG, "showNotification");

		Activity currentActivity = UnityPlayer.currentActivity;
		Intent pushNotifyIntent;
		// The tap reopens the class of the running activity; PSUnityActivity is used when no Unity
		// activity is alive.
		if (currentActivity != null) {
			pushNotifyIntent = new Intent(context, currentActivity.getClass());
		} else {
			pushNotifyIntent = new Intent(context, PSUnityActivity.class);
		}
		pushNotifyIntent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK together with CLEAR_TASK starts the activity in a fresh task and removes the
		// activities already in it.
		pushNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Pass in the message as an extra
		if (gcmMsg != null) {
			Log.v(TAG, "Adding new extra");
			// The launching activity reads the message back as a string under
			// EXTRA_LAUNCH_NOTIFCATION.
			pushNotifyIntent.putExtra(PSUnityConfig.EXTRA_LAUNCH_NOTIFCATION, gcmMsg.toString());
		}

		// The notification's id is the request code, so each PendingIntent keeps its own code across
		// process restarts; with FLAG_UPDATE_CURRENT a shared code would overwrite earlier
		// notifications' extras.
		PendingIntent contentIntent = PendingIntent.getActivity(
			context, notifyId, pushNotifyIntent,
			PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		builder.setContentIntent(contentIntent);
		builder.setTicker(tickerText);
		builder.setContentText(body);
		builder.setContentTitle(title);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		Resources resources = context.getResources();
		// The small icon is resolved by resource name in the host app's package at runtime.
		int app_icon = resources.getIdentifier("app_icon", "drawable",
				context.getPackageName());
		builder.setSmallIcon(app_icon);

		// Set notifications defaults
		int notificationDefaults = 0;
		if (gcmMsg != null && gcmMsg.withVibration())
			notificationDefaults = notificationDefaults | Notification.DEFAULT_VIBRATE;
		if (gcmMsg != null && gcmMsg.withSound())
			notificationDefaults = notificationDefaults | Notification.DEFAULT_SOUND;
		if (gcmMsg != null && gcmMsg.withLights())
			notificationDefaults = notificationDefaults | Notification.DEFAULT_LIGHTS;
		builder.setDefaults(notificationDefaults);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same notifyId replaces that notification instead of adding one.
		manager.notify(notifyId, builder.build());
	}

	public static void ClearAllNotifications() {
		Log.v(TAG, "clearAllNotifications");
		if (UnityPlayer.currentActivity == null) {
			Log.e(TAG, "Failed to clear notifications due to null activity");
			return;
		}
		NotificationManager manager = (NotificationManager) 
			UnityPlayer.currentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only those from ShowNotification.
		manager.cancelAll();
	}

	public static void ShowToast(final String message) {
		// A toast must be created on the UI thread, hence runOnUiThread. This requires a non-null
		// current activity.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		        Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
		    }
		});
	}

	public static String GetAdvertisingId(Context ctx){

	    String adid = "";
        try {
		    // getAdvertisingIdInfo blocks and throws when called on the main thread. Any exception
		    // is caught and logged, so the result is "".
		    adid = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext()).getId();
        }
        catch (Exception e){
            Log.e(TAG, "Error getting advertising id:", e);
        }
		return adid;
	}

}
