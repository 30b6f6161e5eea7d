/*
 * Keeps one process-wide engine core, created once by start() and given the shared
 * SdkCoreListener, a SipLogHandler, the echo-cancellation flag and the stored ringback. getCore
 * throws until start has run, while getCoreOrNull returns null in that case. SdkCoreListener turns
 * engine callbacks into effects: it rings while an incoming call is unanswered and passes publish
 * results to registered PublishStateListeners. It also saves and reports echo-calibration delays.
 * The callbacks read the static instance, so they depend on start having run.
 */
package com.beltanex.base;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.beltanex.core.CoreListener;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.PublishState;
import com.beltanex.core.SipFactory;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.SdkFlags;
import com.beltanex.sdk.SipLogHandler;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.util.PrefsStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the SIP engine's core once start() has run: places and answers calls, rings on an incoming
 * call, and hands the engine's publish and echo calibration results on.
 */
public final class SdkCore {
    /**
     * Null until start(); nothing here sets it back to null.
     */
    private static SdkCore instance;
    /**
     * Static, so publish listeners can be added before start(); start() registers this same object
     * with each core it creates.
     */
    private static final SdkCoreListener coreListener = new SdkCoreListener();

    /**
     * Package-private so that SipAccounts.prepare can open its preferences through it; it holds
     * the application context taken in start.
     */
    final Context context;
    private final FYSipCore core;
    /**
     * The incoming call that is now ringing. callState compares it by reference to decide when to
     * stop.
     */
    private FYSipCall ringingCall;
    private Ringtone ringtone;
    private Vibrator vibrator;

    private SdkCore(Context context, FYSipCore core) {
        this.context = context;
        this.core = core;
    }

    /**
     * Creates the core once; later calls do nothing.
     */
    public static synchronized void start(Context context) {
        if (instance != null) {
            return;
        }
        FYSipCore core = FYSipCoreFactoryImpl.instance().createCore();
        core.addListener(coreListener);
        core.setLogHandler(new SipLogHandler());
        core.enableEchoCancellation(SdkFlags.echoCancelerEnabled);
        // Keeps the application context, which outlives any Activity that might have been passed
        // in.
        instance = new SdkCore(context.getApplicationContext(), core);
        // Applies the stored ringback at creation; later preference changes take effect only
        // through another updateRingback call.
        instance.updateRingback();
    }

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Gives the same answer as isReady.
     */
    public static boolean sanityCheck() {
        return isReady();
    }

    public static FYSipCore getCore() {
        if (instance == null) {
            throw new IllegalStateException("SdkCore is not started");
        }
        return instance.core;
    }

    /**
     * For callers that must not throw when the core is not yet started.
     */
    public static FYSipCore getCoreOrNull() {
        return instance == null ? null : instance.core;
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public static SdkCoreListener getCoreListener() {
        return coreListener;
    }

    /**
     * Invites sip:number@domain of the default proxy, with callId as the call's id.
     */
    public void newOutgoingCall(String name, String number, String callId) {
        try {
            FYSipAddress address = SipFactory.instance()
                    .createAddress("sip:" + number + "@" + core.getDefaultProxyConfig().getDomain());
            address.setDisplayName(name);
            core.invite(address, core.createDefaultCallParameters(), callId);
        } catch (Exception e) {
            FyLog.logError("SdkCore", "newOutgoingCall error", e);
        }
    }

    /**
     * Returns false only on FYSipCoreException; other exceptions propagate to the caller.
     */
    public boolean acceptCall(FYSipCall call, FYSipCallParams params) {
        try {
            core.acceptCallWithParams(call, params);
            return true;
        } catch (FYSipCoreException e) {
            FyLog.logError("SdkCore", "acceptCall error", e);
            return false;
        }
    }

    public void enableSpeaker() {
        core.enableSpeaker(true);
    }

    public void disableSpeaker() {
        core.enableSpeaker(false);
    }

    public void updateRingback() {
        core.setRingback(PrefsStore.getRingback(context));
    }

    public void startEchoCalibration() throws FYSipCoreException {
        core.startEchoCalibration();
    }

    /**
     * The ringtone that getRing names, and the vibrator when it is enabled.
     */
    private synchronized void startRinging() {
        // The ring preference is a URI string. With null there is no ringtone, and getRingtone can
        // also return null.
        String ring = PrefsStore.getRing(context);
        if (ring != null) {
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(ring));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (PrefsStore.isVibratorEnabled(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms. Repeat index 0 loops it
            // until stopRinging calls cancel.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
    }

    /**
     * Clears both fields, so calling it again, or when nothing rings, does nothing.
     */
    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * SdkCore's own listener on the engine.
     */
    public static final class SdkCoreListener extends CoreListener {
        /**
         * A copy-on-write list lets a listener add or remove itself inside publishStateChanged
         * without a ConcurrentModificationException during the loop.
         */
        private final List<PublishStateListener> publishListeners = new CopyOnWriteArrayList<PublishStateListener>();

        public void onProbeStart() {
            FyLog.logInfo("SdkCore", "Media server probe start");
        }

        public void addPublishListener(PublishStateListener listener) {
            publishListeners.add(listener);
        }

        public void removePublishListener(PublishStateListener listener) {
            publishListeners.remove(listener);
        }

        @Override
        public void publishStateChanged(FYSipCore core, FYSipEvent event, PublishState state) {
            for (PublishStateListener listener : publishListeners) {
                listener.publishStateChanged(state, event.getResponseText());
            }
        }

        /**
         * Rings while an incoming call is unanswered.
         */
        @Override
        public void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message) {
            // Any later state of the ringing call stops the ring, whether it is answered, rejected
            // or ended. State changes of other calls leave the ring alone.
            if (state == FYSipCall.State.IncomingReceived) {
                instance.ringingCall = call;
                instance.startRinging();
            } else if (call == instance.ringingCall) {
                instance.ringingCall = null;
                instance.stopRinging();
            }
        }

        /**
         * The measured delay is saved and reported to the server.
         */
        @Override
        public void ecCalibrationResult(FYSipCore core, int delayMs) {
            // The delay is stored locally before the report task is submitted.
            PrefsStore.setEcDelayValue(instance.context, delayMs);
            TaskExecutor.submitReportEc(instance.context, delayMs);
        }
    }
}
