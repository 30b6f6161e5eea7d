package com.beltanex.sdk;

/**
 * Result of FYClient.uploadLog(): true when every file was sent.
 */
public interface FYUploadLogListener {
    void onFinished(boolean isSuccess);
}
