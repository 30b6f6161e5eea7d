package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.beltanex.core.FYSipCoreFactoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FYNativeHelperTest {

    @Test
    public void encryptedTextDecryptsBack() {
        FYSipCoreFactoryImpl.initialize();

        String encrypted = FYNativeHelper.encryptAu("0123456789abcdef");

        assertNotEquals("0123456789abcdef", encrypted);
        assertEquals("0123456789abcdef", FYNativeHelper.decryptPwd(encrypted));
    }
}
