package com.beltanex.sdk.vo;

/**
 * The public address and ISP type of a Wi-Fi network, and how long they may be cached.
 */
public final class IpIspInfo {
    public String ip;
    public int ipIsp;
    public long cacheTime;
}
