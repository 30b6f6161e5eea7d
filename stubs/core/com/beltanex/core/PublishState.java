// Stand-in for the native SIP/media engine's API: the end states of a PUBLISH.
package com.beltanex.core;

public enum PublishState {
    Ok, Error
}
