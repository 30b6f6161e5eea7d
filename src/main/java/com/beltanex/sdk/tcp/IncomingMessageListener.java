/*
 * Handles chat messages arriving on the push connection. A message is dropped if it has no sender,
 * if the sender does not start with "admin", if the sender's domain differs from the configured
 * service name, or if it has no body. Otherwise the JSON body (mid, ti, and a data string holding
 * sn and descri) is parsed. The message is then discarded if it is older than the configured
 * expiry on the corrected clock. Remaining messages are dispatched by mid: 1 gets a mid 6 reply
 * and 2 starts call preparation. Parse errors and other exceptions are logged and swallowed.
 */
package com.beltanex.sdk.tcp;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

import org.json.JSONObject;

final class IncomingMessageListener implements ChatMessageListener {

    private Context context;

    IncomingMessageListener(Context context) {
        this.context = context;
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        try{
            /**
             * 对消息进行解析
             */
            String from = message.getFrom();
            String body = message.getBody();
            FyLog.logInfo("TCP", "Recv tcp msg, body:" + body + ", from:" + from);

            // 消息过滤
            if (TextUtils.isEmpty(from)) {
                return;
            }
            // an admin account of the push channel's own domain
            if (!from.startsWith("admin") || !XmppStringUtils.parseDomain(from).equals(ConfigUtils.getTcpServiceName(context))) {
                return;
            }
            if (TextUtils.isEmpty(body)) {
                return;
            }

            // message object
            JSONObject receivedMessage = new JSONObject(body);
            XmppSendMessage messageData = new XmppSendMessage();
            messageData.mid = receivedMessage.getInt("mid");
            messageData.timestamp = receivedMessage.getLong("ti");

            // data is itself a JSON string rather than a nested object, so it is parsed a second
            // time. getString throws if data is absent, while a missing sn or descri becomes an
            // empty string through optString.
            String dataStr = receivedMessage.getString("data");
            JSONObject inner = new JSONObject(dataStr);

            DeviceDesc data = new DeviceDesc();
            data.sn = inner.optString("sn");
            data.descri = inner.optString("descri");

            messageData.data = data;
            // 消息解析完成

            // 消息过期判断
            // 消息时间戳
            long xmppMessageTime = messageData.timestamp;
            // 当前校准时间戳
            long correctTime = System.currentTimeMillis() + PrefsStore.getGapNumber(context);
            // 消息过期时间
            int tcpMessageOverdueTime = ConfigUtils.getTcpMsgExpireMs(context);

            // Example: with a corrected time of 10000, ti 7000 and expiry 3000, the age is 3000 >=
            // 3000, so the message is expired. A message stamped ahead of the corrected clock has
            // a negative age and always passes.
            if (correctTime - xmppMessageTime >= tcpMessageOverdueTime) {
                // 超时，过期
                FyLog.logInfo("TCP", "Tcp msg time gap > " + tcpMessageOverdueTime + ", expired.");
                return;
            }

            // 根据消息类型进行分类处理
            switch (messageData.mid) {
                // 桌面/前台返回推送成功的ack, mid=1
                case 1:
                    // The acknowledgement goes back to the sender's full address with mid 6 and
                    // the received sn.
                    new ReplySender(context, from).sendMessage(6, messageData.data.sn);
                    break;
                // 前台发起呼叫请求, mid=2
                case 2:
                    new CallPrepareSender(context, from).handleCallMessage(messageData);
                    break;
                default:
                    FyLog.logDebug();
                    break;
            }
        } catch(Exception e) {
            FyLog.logException("[TCP] XmppSendMessageVO build error", e);
        }
    }
}
