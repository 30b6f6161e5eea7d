/*
 * Checks that, after FYClient.init, a 16-character string passed through encryptAu comes out
 * changed, and that decryptPwd turns it back into the same string.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FYNativeHelperTest {

    @Test
    public void initLoadsTheLibraryWhoseCipherDecryptsWhatItEncrypts() {
        FYClient.instance().init(RuntimeEnvironment.getApplication(), "channel", false);

        String encrypted = FYNativeHelper.encryptAu("0123456789abcdef");

        assertNotEquals("0123456789abcdef", encrypted);
        assertEquals("0123456789abcdef", FYNativeHelper.decryptPwd(encrypted));
    }
}
