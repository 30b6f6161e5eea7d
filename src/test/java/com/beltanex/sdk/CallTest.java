/*
 * Robolectric tests of FYCall and FYConference against TestHost, each starting with alice
 * connected. A shared listener records each callback as a text entry in events. awaitEvents waits
 * for enough entries, then asserts the exact list and clears it. placedCall waits for the engine's
 * current call so the test can act as the far end: ring, answer, fail, decline, hang up or send
 * DTMF. The tests cover network, direct and callback calls, voice messages, in-call controls,
 * conferences and incoming calls, and check the error code each failure reports.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.beltanex.base.SdkCore;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.util.IpIspCache;
import com.beltanex.sdk.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Order matters, since awaitEvents compares the whole list, for example ["outgoing:bob"] after
     * one network call.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * When true, the listener removes itself inside onCallEnd, so a test checks that leaving
     * during dispatch still lets "end" be recorded.
     */
    private boolean leaveOnEnd;
    private final FYCallListener listener = new FYCallListener() {
        public void onCallFailed(FYError error) {
            events.add("failed:" + error.code);
        }

        public void onIncomingCall(String peerName) {
            events.add("incoming:" + peerName);
        }

        public void onOutgoingCall(String peerName) {
            events.add("outgoing:" + peerName);
        }

        public void onCallRunning(String peerName) {
            events.add("running:" + peerName);
        }

        public void onCallEnd() {
            events.add("end");
            if (leaveOnEnd) {
                FYCall.removeListener(this);
            }
        }

        public void onCallbackSuccessful() {
            events.add("callback");
        }

        public void onCallbackFailed(FYError error) {
            events.add("callbackFailed:" + error.code);
        }

        public void onCallAlerting(String peerName) {
            events.add("alerting:" + peerName);
        }

        public void onDtmfReceived(char dtmf) {
            events.add("dtmf:" + dtmf);
        }
    };
    private FYSipCore core;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // connect is expected to return null when alice connects.
        assertNull(TestHost.connect("alice"));
        core = SdkCore.getCore();
        // Added after connect and removed in tearDown before TestHost.tearDown.
        FYCall.addListener(listener);
    }

    @After
    public void tearDown() {
        FYCall.removeListener(listener);
        TestHost.tearDown();
    }

    /** Waits for the SDK to place its call, and returns it. */
    private FYSipCall placedCall() {
        TestHost.await("the call", () -> core.getCurrentCall() != null);
        return core.getCurrentCall();
    }

    private void awaitEvents(String... expected) {
        // Waits only for the count, then compares exactly: if the first entry after one call is
        // "failed:…" instead of "outgoing:bob", the assert fails. clear() then drops anything that
        // arrived meanwhile.
        TestHost.await(Arrays.toString(expected), () -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void networkCallProbesTheMediaServersThenDialsTheCallee() {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network, so the address lookup below is
        // cached under this network's SSID.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);

        FYSipCall call = placedCall();
        // The test data dials bob as 8002 at the proxy's domain.
        assertEquals("sip:8002@127.0.0.1:5060", call.getRemoteAddress().asStringUriOnly());
        // The engine call carries the same id that FYCall reports.
        assertEquals(FYCall.instance().getCallId(), call.getCallId());
        // the wifi's address from IpIspTask, then the probe's best media server first
        assertEquals("127.0.0.1", IpIspCache.getIp(TestHost.app, NetUtils.getWifiSsid(TestHost.app)));
        assertTrue(core.getPublishedData("media-ip-set").matches("ip=127\\.0\\.0\\.[12],127\\.0\\.0\\.[12]"));
        awaitEvents("outgoing:bob");
        call.remoteRing();
        call.remoteAnswer();
        call.remoteHangUp();
        awaitEvents("alerting:bob", "running:bob", "end");
    }

    @Test
    public void callFailuresReachOnCallFailedWithTheirCodes() {
        FYCall.instance().networkCall("nobody", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        // No call is placed for "nobody"; only the failure code arrives.
        awaitEvents("failed:302209");

        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        FYSipCall call = placedCall();
        // A second network call while bob's call is in progress is expected to fail with 302106.
        // bob's "Busy here" then yields 302203, after bob's outgoing event.
        FYCall.instance().networkCall("carol", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        call.remoteFail("Busy here");
        awaitEvents("outgoing:bob", "failed:302106", "failed:302203");

        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        // A decline from the far end is expected to report 302202.
        placedCall().remoteDecline();
        awaitEvents("outgoing:bob", "failed:302202");

        // A show-number value of 7 is expected to be rejected with 302103 before any call is
        // placed.
        FYCall.instance().networkCall("bob", 7, false, null);
        awaitEvents("failed:302103");

        // After disconnect, call attempts are expected to fail with 302104.
        FYClient.instance().disconnect();
        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        awaitEvents("failed:302104");
    }

    @Test
    public void directCallDialsTheNumber() {
        // A direct call dials the given number itself at the proxy domain, not a mapped account.
        FYCall.instance().directCall("13800000000", FYCall.SHOW_NUMBER_ON, true, "order-1");

        assertEquals("sip:13800000000@127.0.0.1:5060", placedCall().getRemoteAddress().asStringUriOnly());
        awaitEvents("outgoing:13800000000");
        // a listener may leave as the call ends
        leaveOnEnd = true;
        // Ending from this side also reports "end", and the listener then removes itself during
        // that callback.
        FYCall.instance().endCall();
        awaitEvents("end");
    }

    @Test
    public void callbackIsAcceptedByTheServer() {
        FYCall.instance().callback("13800000000", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        awaitEvents("callback");
        // The callback request leaves FYCall with a call id that begins with "fy".
        assertTrue(FYCall.instance().getCallId().startsWith("fy"));

        // An empty number fails through onCallbackFailed, not onCallFailed.
        FYCall.instance().callback("", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        awaitEvents("callbackFailed:302102");
    }

    @Test
    public void voiceMessageDialsTheReturnedNumberAtOnce() {
        FYCall.instance().sendVoiceMessage("bob", null);
        // The voice message dials the number 778002 that the server returns.
        assertEquals("sip:778002@127.0.0.1:5060", placedCall().getRemoteAddress().asStringUriOnly());
        FYCall.instance().endCall();

        FYCall.instance().sendVoiceMessage("nobody", null);
        // Uses contains rather than awaitEvents, so entries left from the first call do not affect
        // the check.
        TestHost.await("the failure", () -> events.contains("failed:303001"));
        FYCall.instance().sendVoiceMessage("", null);
        // Checked at once, with no wait, so the empty-callee failure is expected to be reported on
        // the calling thread.
        assertTrue(events.contains("callbackFailed:303000"));
    }

    @Test
    public void inCallControlsReachTheEngineAndTheFarEnd() {
        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        FYSipCall call = placedCall();
        call.remoteAnswer();
        awaitEvents("outgoing:bob", "running:bob");
        assertTrue(FYCall.instance().isInCall());

        FYCall.instance().setMuteEnabled(true);
        FYCall.instance().setSpeakerEnabled(true);
        FYCall.instance().sendDtmf('5');
        // sendDtmf goes to the far end as heard digits, while the far end's '#' comes back as a
        // "dtmf:#" event.
        call.remoteSendDtmf('#');

        assertTrue(FYCall.instance().isMuted());
        assertTrue(FYCall.instance().isSpeakerEnabled());
        assertEquals("5", call.getDigitsHeardByRemote());
        FYCall.instance().endCall();
        // The DTMF event is expected before the end event.
        awaitEvents("dtmf:#", "end");
        assertFalse(FYCall.instance().isInCall());
    }

    @Test
    public void conferenceIsCreatedJoinedAndEnded() {
        FYConferenceListener conferenceListener = new FYConferenceListener() {
            public void onConferenceJoinSuccessful(String confId) {
                events.add("joined:" + confId);
            }

            public void onConferenceFailed(FYError error) {
                events.add("conferenceFailed:" + error.code);
            }

            public void onConferenceRunning() {
                events.add("conferenceRunning");
            }

            public void onConferenceEnd() {
                events.add("conferenceEnd");
            }
        };
        // The shared call listener is removed, so the conference's own calls add only conference
        // events to the list.
        FYCall.removeListener(listener);
        FYConference.addListener(conferenceListener);
        FYConference conference = FYConference.instance();
        conference.init(TestHost.app);
        try {
            conference.createConference(false);
            FYSipCall call = placedCall();
            String id = conference.getConferenceId();
            // The conference is dialed as "66" followed by its id at the proxy domain.
            assertEquals("sip:66" + id + "@127.0.0.1:5060", call.getRemoteAddress().asStringUriOnly());
            call.remoteAnswer();
            conference.endConference();
            // endConference is called before the wait, and all three events are still expected, in
            // this order.
            awaitEvents("joined:" + id, "conferenceRunning", "conferenceEnd");

            conference.joinConference(id, true);
            placedCall().remoteAnswer();
            awaitEvents("joined:" + id, "conferenceRunning");
            // a second listener that leaves as the conference ends
            FYConference.addListener(new FYConferenceListener() {
                public void onConferenceJoinSuccessful(String confId) {
                }

                public void onConferenceFailed(FYError error) {
                }

                public void onConferenceRunning() {
                }

                // Removes itself during onConferenceEnd; the shared listener must still record
                // "conferenceEnd".
                public void onConferenceEnd() {
                    FYConference.removeListener(this);
                }
            });
            conference.endConference();
            awaitEvents("conferenceEnd");

            // An id of "999" is expected to fail with 304002.
            conference.joinConference("999", false);
            awaitEvents("conferenceFailed:304002");
        } finally {
            // Runs in finally, so a failed assert does not leave this listener registered for
            // later tests.
            FYConference.removeListener(conferenceListener);
        }
    }

    @Test
    public void onlyAPreparedAccountReceivesCalls() {
        // Before prepareReceiveCall, an incoming call to alice is not delivered, so receiveCall
        // returns null.
        assertNull(core.receiveCall("8002"));

        FYClient.instance().prepareReceiveCall();
        // Waits for the default proxy to register before the far end calls.
        TestHost.await("registration", () -> core.getDefaultProxyConfig().isRegistered());
        FYSipCall call = core.receiveCall("8002");
        awaitEvents("incoming:8002");
        Vibrator vibrator = (Vibrator) TestHost.app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration comes from SdkCore starting to ring on IncomingReceived, which shows the
        // vibrator preference is on in this setup.
        assertTrue(shadowOf(vibrator).isVibrating());

        // Stops the ring before answering; answering would also stop it through callState.
        FYCall.instance().stopRinging();
        assertFalse(shadowOf(vibrator).isVibrating());
        FYCall.instance().answerCall();
        // The test expects answerCall to reach StreamsRunning before it returns.
        assertEquals(FYSipCall.State.StreamsRunning, call.getState());
        call.remoteHangUp();
        awaitEvents("running:8002", "end");

        // Prepared again, and registration awaited again, before the second incoming call.
        FYClient.instance().prepareReceiveCall();
        TestHost.await("registration", () -> core.getDefaultProxyConfig().isRegistered());
        core.receiveCall("8003");
        // Rejecting yields incoming then end, with no running event in between.
        FYCall.instance().rejectCall();
        awaitEvents("incoming:8003", "end");
        assertFalse(FYCall.instance().isInCall());
    }
}
