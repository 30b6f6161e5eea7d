package com.beltanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FYClientListener;
import com.beltanex.sdk.FYError;
import com.beltanex.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * An app's use of the SDK, against the stand-ins: connects alice of stubs/accounts.json and prints
 * each callback. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private boolean connected;

    @Test
    public void run() throws Exception {
        // the host: the API stand-in, and what Android would give
        JSONObject data = ApiServer.start().getData();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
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
        FYClient.instance().connect(data.getJSONObject("app").getString("appId"),
                data.getJSONObject("app").getString("appToken"), "alice", "alice-pwd");
        runMainLoopUntil(() -> connected);
        FYClient.instance().disconnect();
    }

    private static void runMainLoopUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
