// Stand-in for the native SIP/media engine's API: what the engine throws when it refuses a request.
package com.beltanex.core;

public class FYSipCoreException extends Exception {
    public FYSipCoreException(String message) {
        super(message);
    }
}
