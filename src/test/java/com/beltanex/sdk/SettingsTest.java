/*
 * Tests settings kept by FYClient. Echo calibration only works while an account is connected; its
 * delay is saved locally and reported to the ApiServer. The ring, ringback and vibrator settings
 * are kept, and the vibrator setting is checked while an incoming call rings. tearDown turns
 * vibration back on and sets the ring back to the system ringtone before disconnecting, since
 * FYClient is one shared instance.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;

import com.beltanex.base.SdkCore;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @After
    public void tearDown() {
        FYClient.instance().setVibratorEnabled(true);
        FYClient.instance().setRing(Uri.parse("content://settings/system/ringtone"));
        TestHost.tearDown();
    }

    @Test
    public void echoCalibrationSavesAndReportsTheDelayOnlyWhileConnected() throws Exception {
        // Calibration is refused before any connect.
        assertFalse(FYClient.instance().startEcCalibration());

        assertNull(TestHost.connect("bob"));
        FYClient.instance().disconnect();
        // After a disconnect it is refused again, and by then nothing has been reported for bob.
        assertFalse(FYClient.instance().startEcCalibration());
        assertNull(TestHost.server.getEcValue("bob"));
        assertNull(TestHost.connect("bob"));
        assertTrue(FYClient.instance().startEcCalibration());

        // The delay is already saved when startEcCalibration returns; the server copy arrives
        // later, so the test waits for it.
        assertEquals(120, PrefsStore.getEcDelayValue(TestHost.app));
        TestHost.await("the report", () -> TestHost.server.getEcValue("bob") != null);
        assertEquals(120, (int) TestHost.server.getEcValue("bob"));
    }

    @Test
    public void ringSettingsAreKeptAndSteerTheRinging() throws Exception {
        FYClient client = FYClient.instance();
        // A null ring is kept as null, and a set Uri comes back in its string form.
        client.setRing(null);
        assertNull(client.getRing());
        client.setRing(Uri.parse("file:///ring.ogg"));
        assertEquals("file:///ring.ogg", client.getRing());

        File ringback = File.createTempFile("ringback", ".wav");
        // Before connect, even an existing file is refused. After connect, a missing path is
        // refused and an existing one is kept by both the client and the SIP core.
        assertFalse(client.setRingback(ringback.getPath()));
        assertNull(TestHost.connect("alice"));
        assertFalse(client.setRingback(ringback.getPath() + ".missing"));
        assertTrue(client.setRingback(ringback.getPath()));
        assertEquals(ringback.getPath(), client.getRingback());
        FYSipCore core = SdkCore.getCore();
        assertEquals(ringback.getPath(), core.getRingback());

        client.setRing(null);
        // With no ring and vibration off, an incoming call from 8002 must not start the vibrator.
        client.setVibratorEnabled(false);
        assertFalse(client.isVibratorEnabled());
        client.prepareReceiveCall();
        // The account must be registered before the core can deliver an incoming call.
        TestHost.await("registration", () -> core.getDefaultProxyConfig().isRegistered());
        core.receiveCall("8002");
        Vibrator vibrator = (Vibrator) TestHost.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Rejecting the call leaves no call open for tearDown.
        FYCall.instance().rejectCall();
    }
}
