package unity.telrevo.com.psplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

/**
 * The README's example (mvn -B test -Dtest=PSPluginExample). PluginTestCase has opened the game
 * and, as Unity would, pointed the plugin at the back end and set the last user (42); here the
 * device boots and two pushes arrive, one with the game paused and one with it in front.
 */
public class PSPluginExample extends PluginTestCase {
    @Test
    public void run() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot sends the createEndPoint form.
        printBackEndRequest();

        game.pause();
        // With the game paused, the push becomes notification 1 and a feedback request.
        gcm.onMessageReceived("123456789012", push("1001", "42"));
        printBackEndRequest();
        Notification shown = notifications.getNotification(1);
        System.out.println("Notification 1: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

        game.resume();
        // With the game in front, the push goes to Unity instead of the notification bar.
        gcm.onMessageReceived("123456789012", push("1002", "42"));
        printBackEndRequest();
        for (String message : unityMessages())
            System.out.println("Unity got " + message);
    }

    private void printBackEndRequest() throws InterruptedException {
        // takeRequest gives null if nothing arrives within 10 seconds, and the next line then
        // throws.
        RecordedRequest request = backEnd.takeRequest(10, TimeUnit.SECONDS);
        System.out.println("Back end got " + request.getRequestLine() + " " + request.getBody().readUtf8());
    }
}
