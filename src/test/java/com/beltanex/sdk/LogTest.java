/*
 * Tests the per-account log files the SDK writes and uploads. Each file is named
 * account_yyyyMMdd.log and holds one Base64 line per entry, which lines decodes. Uploads, whether
 * asked for through uploadLog or made during connect, are checked against what the ApiServer
 * received. The last test checks which SIP engine lines reach the log while SdkFlags.sipDebug is
 * on.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.beltanex.base.SdkCore;
import com.beltanex.sdk.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @After
    public void tearDown() {
        // sipDebug is a static flag, so it is reset here even when a test fails before turning it
        // off.
        SdkFlags.sipDebug = false;
        TestHost.tearDown();
    }

    private static File logDir() {
        // The files are looked for under AcmeLib, on external storage when the SD card is mounted
        // and in the app's files directory otherwise.
        return new File(NetUtils.isSdCardMounted() ? Environment.getExternalStorageDirectory() : TestHost.app.getFilesDir(),
                "AcmeLib");
    }

    private static String day(int daysAgo) {
        // The offset is daysAgo times 86400000 ms, worked out in long arithmetic; for example,
        // day(1) formats the instant 24 hours ago as yyyyMMdd in the default time zone.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /** Today's lines of the account's log, decoded. */
    private static List<String> lines(String accountId) throws Exception {
        List<String> lines = new ArrayList<>();
        // Only today's file is read. Each line is Base64 with no line wraps and decodes to one
        // UTF-8 entry.
        for (String line : Files.readAllLines(new File(logDir(), accountId + "_" + day(0) + ".log").toPath())) {
            lines.add(new String(Base64.decode(line, Base64.NO_WRAP), StandardCharsets.UTF_8));
        }
        return lines;
    }

    private static Boolean uploadLog() {
        // The callback may run on another thread, so the result and the thread that ran it come
        // back through AtomicReferences; a null result means nothing has been reported yet.
        AtomicReference<Boolean> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        FYClient.instance().uploadLog(success -> {
            thread.set(Thread.currentThread());
            result.set(success);
        });
        TestHost.await("the upload", () -> result.get() != null);
        // once it has reported, the upload frees its pool thread
        TestHost.await("the upload's thread to leave its looper",
                () -> !Arrays.toString(thread.get().getStackTrace()).contains("Looper.loop"));
        return result.get();
    }

    @Test
    public void logLinesAreWrittenPerAccountAndUploaded() throws Exception {
        assertNull(TestHost.connect("alice"));

        String connectLine = null;
        for (String line : lines("alice")) {
            // The last matching entry is kept; the message follows a pipe-separated header and the
            // UserEvent tag.
            if (line.endsWith("|UserEvent|[FYClient] invoke connect()")) {
                connectLine = line;
            }
        }
        assertNotNull(connectLine);
        // The header carries the level and the account id among its pipe-separated fields.
        assertTrue(connectLine.contains("|Info|demo-app|alice|2.0.0|Android|"));
        assertTrue(uploadLog());
        String uploaded = TestHost.server.getUploadedLog("alice_" + day(0) + ".log");
        // The uploaded text is searched for the line in its Base64 form, the form it has on disk.
        assertTrue(uploaded.contains(Base64.encodeToString(connectLine.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    @Test
    public void theServerRefusesTheLogOfAnUnknownAccount() throws Exception {
        // The password is given explicitly because the one-argument connect looks it up in the
        // server's account data. The refused connect still leaves a log for mallory, and uploadLog
        // must then report false.
        assertEquals(30022, TestHost.connect("mallory", "pwd").subCode);

        assertFalse(uploadLog());
    }

    @Test
    public void connectUploadsYesterdaysLogOnMobileAndAllButTodaysOnWifi() throws Exception {
        // Lays down a one-line log for today, yesterday and the day before, before bob connects.
        logDir().mkdirs();
        for (int daysAgo = 0; daysAgo < 3; daysAgo++) {
            Files.write(new File(logDir(), "bob_" + day(daysAgo) + ".log").toPath(), "line\n".getBytes());
        }

        // Before the network is switched to Wi-Fi, connect must upload yesterday's file but not
        // the one from two days ago.
        assertNull(TestHost.connect("bob"));
        TestHost.await("yesterday's log", () -> TestHost.server.getUploadedLog("bob_" + day(1) + ".log") != null);
        assertNull(TestHost.server.getUploadedLog("bob_" + day(2) + ".log"));

        ConnectivityManager cm = (ConnectivityManager) TestHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes a connected Wi-Fi network the active one for the second
        // connect.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(TestHost.connect("bob"));
        // Uploaded files are deleted locally, so the test waits for the two-day-old file to
        // vanish. Today's file must be neither uploaded nor required to be gone.
        TestHost.await("older logs", () -> !new File(logDir(), "bob_" + day(2) + ".log").exists());
        assertFalse(new File(logDir(), "bob_" + day(1) + ".log").exists());
        assertNotNull(TestHost.server.getUploadedLog("bob_" + day(2) + ".log"));
        assertNull(TestHost.server.getUploadedLog("bob_" + day(0) + ".log"));
    }

    @Test
    public void sipEngineLinesAtOrAboveTheLevelReachTheLogWhileSipDebugIsOn() throws Exception {
        assertNull(TestHost.connect("alice"));
        // The flag is turned on only after connect, so only lines from registration onward are in
        // question.
        SdkFlags.sipDebug = true;
        // prepareReceiveCall starts registration; its Register ok line is expected in the log.
        FYClient.instance().prepareReceiveCall();
        TestHost.await("registration", () -> SdkCore.getCore().getDefaultProxyConfig().isRegistered());
        FYCall.instance().directCall("123", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        TestHost.await("the call", () -> SdkCore.getCore().getCurrentCall() != null);
        FYCall.instance().sendDtmf('1');
        // The flag is off again before endCall. The regex then checks that no CallEnd follows a
        // [SipLog] tag without a comma between them.
        SdkFlags.sipDebug = false;
        FYCall.instance().endCall();

        String log = lines("alice").toString();
        assertTrue(log.contains("|sip|[SipLog] message Register sip:8001@127.0.0.1:5060: ok"));
        assertTrue(log.contains("|sip|[SipLog] message INVITE sip:123@127.0.0.1:5060"));
        // sendDtmf ran while sipDebug was on, yet this line must be absent, so the flag alone does
        // not decide what is kept.
        assertFalse(log.contains("Play DTMF"));
        assertFalse(log.matches("(?s).*\\[SipLog\\][^,]*CallEnd.*"));
    }
}
