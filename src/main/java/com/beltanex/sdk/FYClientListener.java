/*
 * Callbacks through which FYClient reports each connect outcome to listeners.
 */
package com.beltanex.sdk;

public interface FYClientListener {
    void onConnectionSuccessful();

    void onConnectionFailed(FYError error);
}
