/*
 * Drives the XMPP push channel end to end. setUp connects alice, runs FYTcpService with the start
 * intent that connect left, and logs admin in as a second account whose chat replies are queued.
 * Each test sends admin-to-alice JSON carrying a mid, a time ti and a data.sn, then reads back the
 * mid of alice's reply, whose sn must match. tearDown disconnects admin and the SDK, runs
 * FYTcpService with the stop intent and waits for the channel to close.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltanex.base.SdkCore;
import com.beltanex.sdk.tcp.FYTcpService;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import com.beltanex.stubs.Cipher;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push channel against the XMPP stand-in (prosody): alice's FYTcpService logs in, admin is a
 * plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    /**
     * Filled on Smack's listener thread and drained on the test thread, so it must be a
     * thread-safe queue.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private XMPPTCPConnection admin;
    private String service;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        assertNull(TestHost.connect("alice"));
        startService(TestHost.lastTcpServiceIntent());
        // The XMPP host, port and service name and admin's credentials all come from the
        // ApiServer's data.
        JSONObject config = TestHost.server.getData().getJSONObject("config");
        JSONObject account = TestHost.server.getData().getJSONObject("admin");
        service = config.getString("tcpServiceName");
        // The default hostname verifier set here is the one TestHost.setUp installed.
        admin = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(account.getString("tcpId"), account.getString("tcpPassword"))
                .setServiceName(service).setHost(config.getString("tcpIp")).setPort(config.getInt("tcpPort"))
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
        // Only chat-type messages are queued, and only their bodies.
        admin.addAsyncStanzaListener(stanza -> replies.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);
        admin.connect().login();
    }

    @After
    public void tearDown() {
        if (admin != null) {
            // admin is still null if setUp failed before creating it.
            admin.disconnect();
        }
        TestHost.tearDown();
        // TestHost.tearDown disconnected the client, which must have left a stop intent (event 0).
        // Running the service with it closes the channel that setUp opened.
        Intent stop = TestHost.lastTcpServiceIntent();
        assertEquals(0, stop.getIntExtra("event", -1));
        Robolectric.buildService(FYTcpService.class, stop).create().startCommand(0, 1);
        TestHost.await("XMPP closed", () -> !FYTcpService.isTcpConnected());
    }

    private static void startService(Intent intent) {
        assertEquals(1, intent.getIntExtra("event", -1));
        Robolectric.buildService(FYTcpService.class, intent).create().startCommand(0, 1);
        // Both the static connected flag and authentication are required; a socket that has not
        // logged in does not count.
        TestHost.await("XMPP login", () -> FYTcpService.isTcpConnected() && FYTcpService.connection.isAuthenticated());
    }

    private void send(int mid, long ti, String sn) throws Exception {
        // The message goes to alice's push id at the service name, with a body such as
        // {"mid":1,"ti":...,"data":{"sn":"sn-1"}}.
        ChatManager.getInstanceFor(admin).createChat("tcp-alice@" + service).sendMessage(
                new JSONObject().put("mid", mid).put("ti", ti).put("data", new JSONObject().put("sn", sn)).toString());
    }

    /** The mid of the next reply to admin, which must carry sn. */
    private int reply(String sn) throws Exception {
        // Replies arrive on Smack's thread, so the main looper is idled until one is queued, and
        // poll takes the oldest.
        TestHost.await("reply", () -> !replies.isEmpty());
        JSONObject reply = new JSONObject(replies.poll());
        assertEquals(sn, reply.getJSONObject("data").getString("sn"));
        return reply.getInt("mid");
    }

    @Test
    public void logsInAcksAndIsRestartedOnANetworkChange() throws Exception {
        send(1, System.currentTimeMillis(), "sn-1");
        // A message with mid 1 is answered with mid 6.
        assertEquals(6, reply("sn-1"));

        // the channel drops; a network change while connected starts the service again
        FYTcpService.connection.disconnect();
        // Dropping the connection by hand clears the service's connected flag at once.
        assertFalse(FYTcpService.isTcpConnected());
        ConnectivityManager cm = (ConnectivityManager) TestHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // peek leaves the new intent queued, so lastTcpServiceIntent can still take it next.
        TestHost.await("restart", () -> shadowOf(TestHost.app).peekNextStartedService() != null);
        // startService asserts that the new intent is a start (event 1) and waits for the login
        // again.
        startService(TestHost.lastTcpServiceIntent());
    }

    @Test
    public void aCallRequestIsAnsweredAndPreparesToReceiveTheCall() throws Exception {
        send(2, System.currentTimeMillis(), "sn-2");
        // mid 2 is answered with mid 3, and then the SDK registers with the SIP server without the
        // test calling prepareReceiveCall.
        assertEquals(3, reply("sn-2"));
        TestHost.await("registration", () -> SdkCore.getCore().getDefaultProxyConfig().isRegistered());
    }

    @Test
    public void anExpiredMessageIsDropped() throws Exception {
        long now = System.currentTimeMillis();
        // ti is set one second past the expiry window read from ConfigUtils, so this message is
        // too old. Replies are taken in order, so a first reply carrying "new" shows that "old"
        // got none.
        send(1, now - ConfigUtils.getTcpMsgExpireMs(TestHost.app) - 1000, "old");
        send(1, now, "new");
        assertEquals(6, reply("new"));
    }

    @Test
    public void aRefusedLoginClosesItsConnection() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // Once registered, the listener is attached to each XMPP connection Smack creates,
        // including the service's next one.
        ConnectionCreationListener creation = connection -> connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                closed.set(true);
            }
        });
        // The live connection is dropped first, so the service has to log in again with the stored
        // password.
        FYTcpService.connection.disconnect();
        // The wrong password is stored in the same encrypted form that connect used for the real
        // one.
        PrefsStore.setTcpPwd(TestHost.app, Cipher.encrypt("wrong-pwd"));
        XMPPConnectionRegistry.addConnectionCreationListener(creation);
        try {
            FYTcpService.startTcpService(TestHost.app);
            // Robolectric only records started services, so the queued intent is run through the
            // service by hand.
            Robolectric.buildService(FYTcpService.class, TestHost.lastTcpServiceIntent()).create().startCommand(0, 1);
            TestHost.await("the refused connection closed", closed::get);
        } finally {
            // The registry is static, so the listener is removed even when the wait fails.
            XMPPConnectionRegistry.removeConnectionCreationListener(creation);
        }
    }
}
