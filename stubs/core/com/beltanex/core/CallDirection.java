// Stand-in for the native SIP/media engine's API: which side placed a call.
package com.beltanex.core;

public enum CallDirection {
    Outgoing, Incoming
}
