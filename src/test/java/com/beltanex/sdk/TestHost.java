package com.beltanex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beltanex.sdk.tcp.FYTcpService;
import com.beltanex.stubs.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * The host's part in the tests: Android as Robolectric gives it, the stand-ins started, and the
 * SDK initialised as an app would.
 */
final class TestHost {
    static ApiServer server;
    static Application app;

    static void setUp() throws Exception {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // what Android's platform gives as the default
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        FYClient.instance().init(app, "test-channel", false);
    }

    /**
     * Ends the test as an app would leave: disconnected, so that the next test's app starts
     * afresh.
     */
    static void tearDown() {
        FYClient.instance().disconnect();
    }

    /**
     * Connects an account of stubs/accounts.json; null on success, else the error.
     */
    static FYError connect(String accountId, String password) throws Exception {
        final FYError[] result = new FYError[1];
        final boolean[] done = new boolean[1];
        FYClientListener listener = new FYClientListener() {
            @Override
            public void onConnectionSuccessful() {
                done[0] = true;
            }

            @Override
            public void onConnectionFailed(FYError error) {
                result[0] = error;
                done[0] = true;
            }
        };
        FYClient.addListener(listener);
        try {
            FYClient.instance().connect(server.getData().getJSONObject("app").getString("appId"),
                    server.getData().getJSONObject("app").getString("appToken"), accountId, password);
            await("connect", () -> done[0]);
        } finally {
            FYClient.removeListener(listener);
        }
        return result[0];
    }

    static FYError connect(String accountId) throws Exception {
        return connect(accountId, server.account(accountId).getString("password"));
    }

    /**
     * Runs the main looper until the condition holds, its clock going as fast as the real one.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The last intent that started FYTcpService, and none left behind it; null if none.
     */
    static Intent lastTcpServiceIntent() {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FYTcpService.class.getName())) {
                last = intent;
            }
        }
        return last;
    }
}
