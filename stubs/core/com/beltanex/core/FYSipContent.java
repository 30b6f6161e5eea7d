// Stand-in for the native SIP/media engine's API: the body of a SIP request.
package com.beltanex.core;

public interface FYSipContent {
    String getDataAsString();
}
