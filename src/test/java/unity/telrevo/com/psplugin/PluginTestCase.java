/*
 * Base for the plugin tests, run under Robolectric: before each test it resets the static state
 * that outlives a test, starts a local back end on a free port, brings the game's activity up to
 * resumed, points the plugin at that back end with user 42, and creates the listener service.
 * Tests then drive the service with push bundles, read each back-end form in arrival order through
 * nextForm, and read what Unity would have received from the log. The back end is shut down after
 * each test.
 */
package unity.telrevo.com.psplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.telrevo.common.PSUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import unity.telrevo.com.psplugin.gcm.PSGcmListenerService;
import unity.telrevo.com.psplugin.gcm.PSGcmWrapper;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;

/**
 * Plays the hosts: Android (Robolectric) runs the game's activity and the GCM service, Unity sets
 * the game host and user, and MockWebServer on 127.0.0.1 is the game's back end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    protected static final String CREATE_ENDPOINT = "/api/amazonSNS/createEndPoint";
    protected static final String FEEDBACK = "/api/mailing/pushNotification/show";

    protected Application app;
    protected MockWebServer backEnd;
    protected ActivityController<PSUnityActivity> game;
    protected PSGcmListenerService gcm;
    protected ShadowNotificationManager notifications;

    @Before
    public void startHosts() throws IOException {
        // These statics live on across tests in one JVM, so a paused flag or an activity left by
        // an earlier test would change how pushes are handled.
        UnityPlayer.currentActivity = null;
        PSUnityWrapper.IsPaused = false;
        app = RuntimeEnvironment.getApplication();
        backEnd = new MockWebServer();
        // The back end answers each request at once, so the next queued one is sent.
        ((QueueDispatcher) backEnd.getDispatcher()).setFailFast(new MockResponse().setBody("ok"));
        // Port 0 lets the system pick a free port, which getPort reads back below.
        backEnd.start(InetAddress.getByName("127.0.0.1"), 0);
        // setup() runs create, start and resume, so the stub sets UnityPlayer.currentActivity and
        // onResume clears IsPaused.
        game = Robolectric.buildActivity(PSUnityActivity.class).setup();
        PSGcmWrapper.SetGameHost("http://127.0.0.1:" + backEnd.getPort());
        PSGcmWrapper.SetLastIDUser("42");
        gcm = Robolectric.setupService(PSGcmListenerService.class);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopBackEnd() throws IOException {
        backEnd.shutdown();
    }

    /** A push for idUser, with vibration and lights but no sound (flags 5). */
    protected static Bundle push(String idPush, String idUser) {
        Bundle data = new Bundle();
        data.putString("idPush", idPush);
        data.putString("idUser", idUser);
        data.putString("title", "Title " + idPush);
        data.putString("body", "Body " + idPush);
        data.putString("ticker", "Ticker " + idPush);
        data.putString("action", "0");
        data.putString("flags", "5");
        return data;
    }

    /** The form that the back end receives next, which must be sent to path. */
    protected HttpUrl nextForm(String path) throws InterruptedException {
        RecordedRequest request = backEnd.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        // The body is a url-encoded form; placed after a dummy host as a query, it can be read
        // field by field, e.g. a body of status=1&x=2 gives queryParameter("status") = "1".
        return HttpUrl.get("http://form/?" + request.getBody().readUtf8());
    }

    protected String nextFeedbackStatus() throws InterruptedException {
        return nextForm(FEEDBACK).queryParameter("status");
    }

    protected List<String> unityMessages() {
        // The UnityPlayer stub logs each message under this tag as controller.method: json, so
        // this lists those messages in the order they were sent.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
