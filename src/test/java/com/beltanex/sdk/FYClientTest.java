/*
 * Checks connect's input checks. Each bad input must make connect report exactly one
 * onConnectionFailed before it returns, with a code from 301000 to 301005, and must leave the
 * client disconnected. No ApiServer is started here, so nothing is sent anywhere; the failures are
 * collected by one listener that tearDown removes from FYClient's static list.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FYClientTest {
    private final List<FYError> failures = new ArrayList<>();
    private final FYClientListener listener = new FYClientListener() {
        @Override
        public void onConnectionSuccessful() {
        }

        @Override
        public void onConnectionFailed(FYError error) {
            failures.add(error);
        }
    };

    @After
    public void tearDown() {
        FYClient.removeListener(listener);
        TestHost.tearDown();
    }

    /**
     * Returns the code of the only failure that one connect call reported. The list is cleared
     * first because the listener stays added for every call in a test.
     */
    private int connectFails(String appId, String appToken, String accountId, String pwd) {
        failures.clear();
        FYClient.instance().connect(appId, appToken, accountId, pwd);
        assertEquals(1, failures.size());
        assertFalse(FYClient.isConnected());
        return failures.get(0).code;
    }

    @Test
    public void connectWithoutAppIdFailsWith301001AndItsMessage() {
        FYClient.instance().init(RuntimeEnvironment.getApplication(), "channel", false);
        FYClient.addListener(listener);

        FYClient.instance().connect("", "token", "account", "pwd");

        assertEquals(1, failures.size());
        assertEquals(301001, failures.get(0).code);
        // The message is compared as the exact text connect reports, not just the code.
        assertEquals("Acme应用ID为空", failures.get(0).msg);
    }

    @Test
    public void connectChecksEachParameterInTurn() {
        FYClient.addListener(listener);
        // a context with no application context yet, as init may be handed early in start-up
        FYClient.instance().init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        }, "channel", false);
        // All four arguments are valid here, so 301000 can only come from init having been given
        // no application context.
        assertEquals(301000, connectFails("app", "token", "account", "pwd"));

        // A re-init with the real application clears 301000, so each following call isolates one
        // missing value: a null token gives 301002, an empty account 301003 and an empty password
        // 301004.
        FYClient.instance().init(RuntimeEnvironment.getApplication(), "channel", false);
        assertEquals(301002, connectFails("app", null, "account", "pwd"));
        assertEquals(301003, connectFails("app", "token", "", "pwd"));
        assertEquals(301004, connectFails("app", "token", "account", ""));

        // init accepts an empty channel; the failure only shows up at connect, as 301005.
        FYClient.instance().init(RuntimeEnvironment.getApplication(), "", false);
        assertEquals(301005, connectFails("app", "token", "account", "pwd"));
    }
}
