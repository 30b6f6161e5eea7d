/*
 * Native methods; FYClient decrypts the server-issued SIP password through decryptPwd.
 */
package com.beltanex.sdk;

public class FYNativeHelper {

    public static native String decryptPwd(String str);

    public static native String encryptAu(String str);

}
