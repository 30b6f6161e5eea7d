/*
 * Builds and sends JSON replies over the shared XMPP connection held in FYTcpService.connection.
 * Subclasses fix only the target address. sendMessage wraps mid, a corrected timestamp and a data
 * object with sn into a chat message body and sends it to target. When the connection is missing
 * or disconnected, the message is dropped after a log entry.
 */
package com.beltanex.sdk.tcp;

import android.content.Context;

import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.util.PrefsStore;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;

import org.json.JSONObject;

abstract class MessageSender {
    protected Context context;
    protected String target;

    public MessageSender(Context context, String target) {
        this.context = context;
        this.target = target;
    }

    /**
     * 发送消息
     * @param mid
     * @param sn
     */
    final void sendMessage(int mid, String sn) {
        FyLog.logInfo("TCP", "Send msg, mid:" + mid + ", sn:" + sn + ", descri:" + null);
        // 将消息打包成json格式
        try {
            if (FYTcpService.connection == null || !FYTcpService.connection.isConnected()) {
                FyLog.logError("TCP", "Send msg failed, mid:" + mid + ", reason:disconnect.");
                return;
            }

            JSONObject data = new JSONObject();
            data.put("sn", sn);
            // With org.json, putting a null value removes the key, so the sent data object carries
            // only sn.
            data.put("descri", null);

            JSONObject json = new JSONObject();
            json.put("mid", mid);
            // The stored gap is added so the timestamp uses the same corrected clock the listener
            // uses for its expiry check; for example, local time 1000 with gap 50 sends 1050.
            json.put("ti", System.currentTimeMillis() + PrefsStore.getGapNumber(context));
            json.put("data", data);

            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(json.toString());

            // 向目标发送消息
            ChatManager.getInstanceFor(FYTcpService.connection).createChat(target).sendMessage(message);
        } catch(Exception e) {
            // Exceptions from building or sending are logged and swallowed, so callers receive no
            // failure signal.
            FyLog.logError("TCP", "Send msg error, mid:" + mid, e);
        }
    }
}
