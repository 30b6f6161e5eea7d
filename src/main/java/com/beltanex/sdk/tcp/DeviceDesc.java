/*
 * Holds the sn and descri strings carried in a message's data object.
 */
package com.beltanex.sdk.tcp;

final class DeviceDesc {
    /**
     * 消息数据内容
     */
    String sn, descri;

    @Override
    public final String toString() {
        return "[sn=" + sn + ", descri=" + descri + "]";
    }
}
