/*
 * Handles an incoming call request: it replies to the sender with mid 3 carrying the same sn, then
 * asks the client singleton to prepare for an incoming call.
 */
package com.beltanex.sdk.tcp;

import android.content.Context;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FyLog;

/**
* 处理前台发起的呼叫请求
*/
final class CallPrepareSender extends MessageSender {

    private String sn;

    public CallPrepareSender(Context appContext, String target) {
        super(appContext, target);
    }

    final void handleCallMessage(XmppSendMessage message) {
        this.sn = message.data.sn;
        // 准备阶段回复前台, mid=3
        sendMessage(3, sn);

        // 调用接口准备被呼叫
        FyLog.logInfo("tcp", "invoke repareReceiveCall() from tcp message.");
        FYClient.instance().prepareReceiveCall();
    }
}
