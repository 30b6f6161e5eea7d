// Stand-in for the native SIP/media engine's factory: loads the SDK's native library and creates
// the in-process core.
package com.beltanex.core;

public class FYSipCoreFactoryImpl {
    private static final FYSipCoreFactoryImpl instance = new FYSipCoreFactoryImpl();

    public static void initialize() {
        System.loadLibrary("fynative");
    }

    public static FYSipCoreFactoryImpl instance() {
        return instance;
    }

    public FYSipCore createCore() {
        return new FYSipCore();
    }
}
