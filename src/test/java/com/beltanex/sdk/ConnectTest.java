/*
 * Tests connecting and disconnecting an account against the ApiServer that TestHost starts before
 * each test and disconnects after it. TestHost.connect returns null on success and the FYError
 * otherwise. After a connect, the tests check the SIP core's proxy list, the stored push-channel
 * credentials and the event extra of the last intent that started FYTcpService: 1 after a connect
 * and 0 after a disconnect.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.beltanex.base.SdkCore;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.sdk.util.PrefsStore;
import com.beltanex.stubs.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    @Test
    public void connectRegistersTheSipAccountAndStartsThePushChannel() throws Exception {
        // alice's password is taken from the server's account data, so a null result means
        // onConnectionSuccessful fired before TestHost.await gave up after 20 seconds.
        assertNull(TestHost.connect("alice"));

        assertTrue(FYClient.isConnected());
        FYSipCore core = SdkCore.getCore();
        FYSipProxyConfig[] proxies = core.getProxyConfigList();
        assertEquals(1, proxies.length);
        assertSame(proxies[0], core.getDefaultProxyConfig());
        assertEquals("sip:8001@127.0.0.1:5060", proxies[0].getIdentity());
        // Registration stays off after connect; other tests turn it on with prepareReceiveCall and
        // then wait for isRegistered.
        assertFalse(proxies[0].registerEnabled());
        assertEquals("sip-8001-pw", core.getAuthPassword("8001", "127.0.0.1:5060"));
        assertEquals("tcp-alice", PrefsStore.getTcpId(TestHost.app));
        // The push-channel password is stored encrypted, so the expected value is the plain
        // password run through the same Cipher.
        assertEquals(Cipher.encrypt("tcp-alice-pw"), PrefsStore.getTcpPwd(TestHost.app));
        // lastTcpServiceIntent drains every queued started-service intent and returns the last one
        // aimed at FYTcpService.
        assertEquals(1, TestHost.lastTcpServiceIntent().getIntExtra("event", -1));
    }

    @Test
    public void aWrongPasswordIsRefusedByTheServer() throws Exception {
        FYError error = TestHost.connect("alice", "not-her-password");

        assertEquals(300000, error.code);
        // 30022 is the same sub-code that LogTest gets when it connects an account with an
        // explicit password.
        assertEquals(30022, error.subCode);
        assertFalse(FYClient.isConnected());
    }

    @Test
    public void disconnectClearsTheAccountAndStopsThePushChannel() throws Exception {
        assertNull(TestHost.connect("alice"));

        FYClient.instance().disconnect();

        assertFalse(FYClient.isConnected());
        // Disconnect removes the proxy config that connect added, and the intent it leaves for
        // FYTcpService carries event 0.
        assertEquals(0, SdkCore.getCore().getProxyConfigList().length);
        assertEquals(0, TestHost.lastTcpServiceIntent().getIntExtra("event", -1));
    }

    @Test
    public void onlineStateIsYesOnlyForAnAccountThatConnected() throws Exception {
        assertNull(TestHost.connect("alice"));
        final Map<String, Boolean> states = new HashMap<>();
        for (final String id : new String[]{"alice", "carol"}) {
            // The callback runs later and must run on the main looper, so each answer is kept in
            // the map under its id and the test waits until both have arrived.
            FYClient.instance().getFyAccountOnlineState(id, isOnline -> {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                states.put(id, isOnline);
            });
        }

        TestHost.await("online states", () -> states.size() == 2);
        assertTrue(states.get("alice"));
        // carol never connected in this test, so only alice is expected to be online.
        assertFalse(states.get("carol"));
    }
}
