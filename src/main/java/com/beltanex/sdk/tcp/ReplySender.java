/*
 * Concrete MessageSender that adds nothing; IncomingMessageListener uses it to answer mid 1 with
 * mid 6.
 */
package com.beltanex.sdk.tcp;

import android.content.Context;

/**
 * 回复点击推送消息
 */
final class ReplySender extends MessageSender {

    public ReplySender(Context appContext, String target) {
        super(appContext, target);
    }
}
