/*
 * Process-wide flags; FYClient.init sets echoCancelerEnabled and clears receiveCallPrepared, which
 * prepareReceiveCallInternal sets.
 */
package com.beltanex.sdk;

public final class SdkFlags {
    public static boolean featureEnabled = true;
    public static volatile int logLevel = 3;
    public static volatile boolean echoCancelerEnabled = true;
    public static volatile boolean receiveCallPrepared = false;
    public static volatile boolean sipDebug = false;
    public static volatile boolean probing = false;
    public static String serverFlag;
}
