/*
 * Parsed form of a push message: the numeric mid, the sender's timestamp in milliseconds, and its
 * device payload.
 */
package com.beltanex.sdk.tcp;

final class XmppSendMessage {
    /**
     * 消息编号
     */
    public int mid;

    /**
     * 时间戳
     */
    public long timestamp;

    /**
     * 消息数据内容
     */
    public DeviceDesc data;

    public XmppSendMessage() {
    }

    @Override
    public final String toString() {
        return "[mid=" + mid + ", ti=" + timestamp + ", data=" + data + "]";
    }
}
