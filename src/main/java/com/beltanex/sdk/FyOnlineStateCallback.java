/*
 * Receives the online result that getFyAccountOnlineState looks up for one account.
 */
package com.beltanex.sdk;

public interface FyOnlineStateCallback {
    void onFyAccountOnlineState(boolean isOnline);
}
