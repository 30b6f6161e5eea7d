package com.beltanex.base;

import android.content.Context;

import com.beltanex.sdk.util.NetUtils;

public final class NetworkUtils {

    /**
     * Connected, and not on a 2G network.
     */
    public static boolean isHighSpeed(Context context) {
        int type = NetUtils.getNetworkType(context);
        return type != -1 && type != 2;
    }
}
