/*
 * Publishes caller-supplied data to the server with event media-ip-set and reports the outcome to
 * a listener through a single onError method. A successful publish is reported as code 0; empty
 * inputs, a publish error and a timeout use codes 30060 to 30064.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.util.ConfigUtils;

final class MediaSetPublisher extends Publisher {
    private MediaSetPublisher.MediaSetListener listener;

    MediaSetPublisher(Context context, MediaSetPublisher.MediaSetListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Checks phoneId, then sipDomain, then data, reporting only the first empty one as 30060,
     * 30061 or 30062.
     */
    final void publishMediaSet(String sipDomain, String phoneId, String data) {
        if (TextUtils.isEmpty(phoneId)) {
            this.reportError(30060);
        } else if (TextUtils.isEmpty(sipDomain)) {
            this.reportError(30061);
        } else if (TextUtils.isEmpty(data)) {
            this.reportError(30062);
        } else {
            this.setTimeout(ConfigUtils.getPublishTimeout(this.context));
            String event = "media-ip-set";
            FyLog.logInfo("Publisher", "MediaSetPublisher, publish data:" + data);
            this.publish(sipDomain, phoneId, event, data);
        }
    }

    @Override
    final void onPublishState(PublishState state, String responseText) {
        // The response text is not inspected, so any Ok state counts as success; states other than
        // Ok and Error report nothing.
        if (state == PublishState.Ok) {
            this.reportError(0);
        } else if (state == PublishState.Error) {
            this.reportError(30064);
        }

    }

    @Override
    final void onTimeout() {
        this.reportError(30063);
    }

    /**
     * Code 0 skips logging but still reaches the listener, which is how success is signalled.
     */
    private void reportError(int code) {
        String message;
        if (code != 0) {
            switch (code) {
                case 30060:
                    message = "MediaSet, phoneId is empty";
                    break;
                case 30061:
                    message = "MediaSet, domain is empty";
                    break;
                case 30062:
                    message = "MediaSet, data to publish is empty";
                    break;
                case 30063:
                    message = "MediaSet, publish timeout";
                    break;
                case 30064:
                    message = "MediaSet, publish error";
                    break;
                default:
                    message = "MediaSet, publish unknown error";
            }

            FyLog.logError(message);
        }

        if (this.listener != null) {
            this.listener.onError(code);
        }

    }

    /**
     * Listeners must treat errorCode 0 as success.
     */
    interface MediaSetListener {
        void onError(int errorCode);
    }
}
