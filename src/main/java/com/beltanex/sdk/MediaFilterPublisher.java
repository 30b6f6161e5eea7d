/*
 * Asks the server, through a publish with event media-ip-filter, for a list of media server IPs
 * for a given network operator ID, and hands the parsed list to a listener. Input checks, publish
 * replies and the publish timeout report failures to the listener's onError with codes 30050 to
 * 30056.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.util.ConfigUtils;

final class MediaFilterPublisher extends Publisher {
    private MediaFilterPublisher.MediaFilterListener listener;

    MediaFilterPublisher(Context context, MediaFilterPublisher.MediaFilterListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Checks phoneId, then sipDomain, then ispid, reporting only the first empty one; for example
     * ispid 46000 leads to publishing the data network=46000.
     */
    final void startFilter(String sipDomain, String phoneId, String ispid) {
        if (TextUtils.isEmpty(phoneId)) {
            this.reportError(30050);
        } else if (TextUtils.isEmpty(sipDomain)) {
            this.reportError(30051);
        } else if (TextUtils.isEmpty(ispid)) {
            this.reportError(30052);
        } else {
            this.setTimeout(ConfigUtils.getPublishTimeout(this.context));
            String event = "media-ip-filter";
            String data = "network=" + ispid;
            this.publish(sipDomain, phoneId, event, data);
        }
    }

    @Override
    final void onPublishState(PublishState state, String responseText) {
        // States other than Ok and Error are ignored here.
        if (state == PublishState.Ok) {
            if (TextUtils.isEmpty(responseText)) {
                this.reportError(30053);
            } else {
                FyLog.logInfo("Publisher", "MediaFilter, get ip list:" + responseText);
                if (responseText.startsWith("ip=")) {
                    String str = responseText.substring(3);
                    String[] ips = str.split(",");
                    if (this.listener != null) {
                        this.listener.onIpListReceived(ips);
                    }
                } else {
                    this.reportError(30054);
                }
            }
        } else if (state == PublishState.Error) {
            this.reportError(30056);
        }

    }

    @Override
    final void onTimeout() {
        this.reportError(30055);
    }

    /**
     * Nonzero codes are logged with a fixed message, unknown ones with a generic one; every code,
     * including 0, is then forwarded to the listener if set.
     */
    private void reportError(int code) {
        String message;
        if (code != 0) {
            switch (code) {
                case 30050:
                    message = "MediaFilter, phoneId is empty";
                    break;
                case 30051:
                    message = "MediaFilter, domain is empty";
                    break;
                case 30052:
                    message = "MediaFilter, ispid is empty";
                    break;
                case 30053:
                    message = "MediaFilter, get data is empty";
                    break;
                case 30054:
                    message = "MediaFilter, data format is error";
                    break;
                case 30055:
                    message = "MediaFilter, publish timeout";
                    break;
                case 30056:
                    message = "MediaFilter, publish error";
                    break;
                default:
                    message = "MediaFilter, publish unknown error";
            }

            FyLog.logError(message);
        }

        if (this.listener != null) {
            this.listener.onError(code);
        }

    }

    /**
     * Gets the parsed IP list on success, or the error code.
     */
    interface MediaFilterListener {
        void onIpListReceived(String[] ipList);

        void onError(int errorCode);
    }
}
