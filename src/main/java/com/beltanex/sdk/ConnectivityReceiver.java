/*
 * Watches system connectivity broadcasts through one shared receiver. When the reported network
 * type changes while the client is connected but its TCP link is down, it starts the TCP service
 * again. register captures the current type before subscribing, so later broadcasts are compared
 * against it; unregister undoes the subscription.
 */
package com.beltanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.beltanex.sdk.tcp.FYTcpService;
import com.beltanex.sdk.util.NetUtils;

final class ConnectivityReceiver extends BroadcastReceiver {
    private final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private static ConnectivityReceiver instance;
    /**
     * Static, so the flag tracks the single shared instance across register and unregister calls
     * and keeps the receiver from being registered or unregistered twice.
     */
    private static boolean registered = false;
    /**
     * Last network type seen; -1 until register reads the current one.
     */
    private int networkType = -1;

    private ConnectivityReceiver() {
    }

    static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }

        return instance;
    }

    final void register(Context context) {
        if (!registered) {
            FyLog.logFlush();
            this.networkType = NetUtils.getNetworkType(context);
            context.registerReceiver(this, this.filter);
            registered = true;
        } else {
            FyLog.logFlush();
        }

    }

    final void unregister(Context context) {
        if (registered) {
            FyLog.logFlush();
            context.unregisterReceiver(this);
            registered = false;
        } else {
            FyLog.logFlush();
        }

    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            FyLog.logDebug();
            int type = NetUtils.getNetworkType(context);
            // A broadcast reporting the same type, such as one arriving right after registration,
            // changes nothing.
            if (type == this.networkType) {
                FyLog.logDebug();
            } else {
                // network changed: restart the tcp service if the client is connected
                this.networkType = type;
                if (FYClient.isConnected()) {
                    if (!FYTcpService.isTcpConnected()) {
                        FYTcpService.startTcpService(context);
                    }
                }

            }
        }
    }
}
