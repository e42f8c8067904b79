/*
 * Checks device registration from the host's side: a boot broadcast should register with the
 * messaging stub and post the new token, with game name, locale, environment and advertising id,
 * to the create-endpoint path, while a stored id should stop counting once the app's version code
 * changes.
 */
package unity.telrevo.com.psplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import okhttp3.HttpUrl;

import org.junit.Test;

import unity.telrevo.com.psplugin.gcm.OnBootBroadcastReceiver;
import unity.telrevo.com.psplugin.gcm.PSGcmWrapper;

public class BootRegistrationTest extends PluginTestCase {
    @Test
    public void bootRegistersAndCreatesTheEndpoint() throws Exception {
        PSGcmWrapper.SetLocale("es");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is queued on the main looper, and idling runs it before the form is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();

        HttpUrl form = nextForm(CREATE_ENDPOINT);
        String token = form.queryParameter("deviceToken");
        // The sender is the manifest's google_project_id without its first character.
        assertTrue(token, token.contains(":123456789012:"));
        // The token that was posted must also be the one stored and the one kept by the boot
        // receiver.
        assertEquals(token, PSGcmWrapper.GetRegistrationId(app));
        assertEquals(token, OnBootBroadcastReceiver.deviceToken);
        assertEquals("psplugin", form.queryParameter("gameName"));
        assertEquals("es", form.queryParameter("locale"));
        assertEquals("ANDROID", form.queryParameter("environment"));
        assertFalse(form.queryParameter("idfa").isEmpty());
    }

    @Test
    public void registrationIdIsLostWithAnotherVersionCode() {
        // With no sender id, registration is expected to give an empty id and leave the app
        // unregistered.
        assertEquals("", PSGcmWrapper.Register(app, null));
        assertFalse(PSGcmWrapper.IsRegistered(app));

        String token = PSGcmWrapper.Register(app, "123456789012");
        assertEquals(token, PSGcmWrapper.GetRegistrationId(app));
        assertTrue(PSGcmWrapper.IsRegistered(app));

        // Changing the installed version code after the id was stored is expected to make the
        // stored id read as empty.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals("", PSGcmWrapper.GetRegistrationId(app));
        assertFalse(PSGcmWrapper.IsRegistered(app));
    }
}
