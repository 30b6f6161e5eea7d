/*
 * Drives the SDK end to end as one Robolectric test. It starts the API server, grants the
 * phone-state permission, connects alice, and places a network call to bob. It then plays bob's
 * side through the engine's current call. Two callbacks set the connected and ended flags, which
 * runMainLoopUntil polls while it idles the main looper, so work posted there can run. The steps
 * must run in order: the connection has to succeed before the call, and the remote actions need a
 * current call to exist.
 */
package com.beltanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.beltanex.base.SdkCore;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYCallListener;
import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FYClientListener;
import com.beltanex.sdk.FYError;
import com.beltanex.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * An app's use of the SDK, against the stand-ins: connects alice of stubs/accounts.json, makes a
 * network call to bob, lets the far end ring, answer and hang up, and prints each callback.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Set only by onConnectionSuccessful and read by the first wait, so a failed connect leaves it
     * false until that wait runs out.
     */
    private boolean connected;
    /**
     * Set by both onCallFailed and onCallEnd, so the waits stop on success and on failure alike.
     */
    private boolean ended;

    @Test
    public void run() throws Exception {
        // the host: the API stand-in, and what Android would give
        JSONObject data = ApiServer.start().getData();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric treats a permission as denied until the shadow application grants it; only
        // READ_PHONE_STATE is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Process-wide setting: every later HttpsURLConnection in this JVM checks host names with
        // OkHttp's verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);

        FYClient.instance().init(app, "example-channel", true);
        FYClient.addListener(new FYClientListener() {
            @Override
            public void onConnectionSuccessful() {
                System.out.println("onConnectionSuccessful");
                connected = true;
            }

            @Override
            public void onConnectionFailed(FYError error) {
                System.out.println("onConnectionFailed: " + error);
            }
        });
        // appId and appToken come from the "app" object of the server's data; the user name and
        // password are passed as literals.
        FYClient.instance().connect(data.getJSONObject("app").getString("appId"),
                data.getJSONObject("app").getString("appToken"), "alice", "alice-pwd");
        // Returns after at most 2000 rounds even if the flag stays false; the example then goes on
        // without a check.
        runMainLoopUntil(() -> connected);

        FYCall.addListener(new FYCallListener() {
            public void onCallFailed(FYError error) {
                System.out.println("onCallFailed: " + error);
                ended = true;
            }

            public void onIncomingCall(String peerName) {
                System.out.println("onIncomingCall: " + peerName);
            }

            public void onOutgoingCall(String peerName) {
                System.out.println("onOutgoingCall: " + peerName);
            }

            public void onCallRunning(String peerName) {
                System.out.println("onCallRunning: " + peerName);
            }

            public void onCallEnd() {
                System.out.println("onCallEnd");
                ended = true;
            }

            public void onCallbackSuccessful() {
                System.out.println("onCallbackSuccessful");
            }

            public void onCallbackFailed(FYError error) {
                System.out.println("onCallbackFailed: " + error);
            }

            public void onCallAlerting(String peerName) {
                System.out.println("onCallAlerting: " + peerName);
            }

            public void onDtmfReceived(char dtmf) {
                System.out.println("onDtmfReceived: " + dtmf);
            }
        });
        FYCall.instance().networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
        FYSipCore core = SdkCore.getCore();
        // getCore throws until SdkCore.start has run, so it is fetched only after connect. The
        // wait ends on a failure callback or once the engine holds a call.
        runMainLoopUntil(() -> ended || core.getCurrentCall() != null);
        // When the call already failed there is no current call to act on, so the far end's steps
        // are skipped.
        if (!ended) {
            // the far end: bob's phone rings, he answers, talks and hangs up
            FYSipCall call = core.getCurrentCall();
            // The order matters: ring, then answer, then hang up, which CallTest expects to yield
            // alerting, running and end callbacks.
            call.remoteRing();
            call.remoteAnswer();
            call.remoteHangUp();
        }
        // Waits for onCallEnd so that disconnect does not cut the call short.
        runMainLoopUntil(() -> ended);
        FYClient.instance().disconnect();
    }

    private static void runMainLoopUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper's clock by 10 ms and sleeps 10 ms of real time, so work
        // on other threads can progress. At most 2000 × 10 ms, about 20 s, passes before the loop
        // gives up.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
