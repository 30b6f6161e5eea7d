package com.beltanex.base;

import com.beltanex.core.PublishState;

/**
 * Told of each state of a PUBLISH, with the text of the server's answer.
 */
public interface PublishStateListener {
    void publishStateChanged(PublishState state, String responseText);
}
