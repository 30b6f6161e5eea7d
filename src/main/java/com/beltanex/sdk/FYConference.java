/*
 * Creates or joins a conference through server tasks, then starts the prober. When the prober
 * callback fires, an outgoing SIP call is placed to the conference number with the server-issued
 * call id. SIP call states whose call id matches callId become listener events: OutgoingInit means
 * joined, Connected means running, CallEnd means ended and Error means failed (304003). init must
 * run first so that appContext and the core listener are set. callId, conferenceId and
 * conferenceNumber are shared by the task callbacks, the prober callback and the SIP listener.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.base.MainThread;
import com.beltanex.base.SdkCore;
import com.beltanex.core.CoreListener;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.ConferenceCreateTask;
import com.beltanex.sdk.task.ConferenceJoinTask;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskListener;
import com.beltanex.sdk.util.NetUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class FYConference implements TaskListener {

    private static final class InstanceHolder {
        static final FYConference INSTANCE = new FYConference();
    }

    private Context appContext;

    /**
     * Each notify loop walks a snapshot, so a listener may remove itself while it is called.
     */
    private static CopyOnWriteArrayList<FYConferenceListener> listeners = new CopyOnWriteArrayList<>();
    private String conferenceNumber;
    private String conferenceId;
    /**
     * Cleared when a create or join starts, so SIP events from an earlier call are ignored until
     * the task supplies a new id.
     */
    String callId;

    private FYConference() {
    }

    /**
     * Remove-then-add keeps a single registration across repeated init calls; if the core has not
     * started yet, no call listener is added.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();

        FYSipCore sipCore = SdkCore.getCoreOrNull();
        if (sipCore != null) {
            sipCore.removeListener(sipListener);
            sipCore.addListener(sipListener);
        }
    }

    public static FYConference instance() {
        return InstanceHolder.INSTANCE;
    }

    public static void addListener(FYConferenceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        } else {
            FyLog.logInfo("FYConferenceListener add failed, listener is null.");
        }
    }

    public static void removeListener(FYConferenceListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        } else {
            FyLog.logInfo("FYConferenceListener remove failed, listener is null.");
        }
    }

    public void createConference(boolean ifRecord) {
        FyLog.logUserEvent("FYConference", "invoke createConference(),, ifRecord:" + ifRecord);

        callId = null;
        conferenceId = null;
        conferenceNumber = null;
        TaskExecutor.submitConferenceCreate(appContext, this, FYClient.instance().getAccountId());
    }

    public void joinConference(String confId, boolean ifRecord) {
        FyLog.logUserEvent("FYConference", "invoke joinConference(), conferenceId:" + confId + ", ifRecord:" + ifRecord);

        callId = null;
        // A join knows its conference id at once, while a create gets it only from the task
        // result.
        conferenceId = confId;
        conferenceNumber = null;
        TaskExecutor.submitConferenceJoin(appContext, this, confId, ifRecord);
    }

    @Override
    public final void onTaskCompleted(int taskId, BaseTask task) {
        FyLog.logFlush();
        switch (taskId) {
            // The prober is started only after the task has stored the call id and number that its
            // callback will dial.
            case 69:
                ConferenceCreateTask createTask = (ConferenceCreateTask) task;
                conferenceId = createTask.getConferenceId();
                callId = createTask.getFyCallId();
                conferenceNumber = createTask.getPhoneNumber();
                ProberManager.getInstance(appContext).setListener(proberCallback).start();
                return;
            case 70:
                // conferenceId is kept from the joinConference argument, because the join task
                // supplies only the call id and number.
                ConferenceJoinTask joinTask = (ConferenceJoinTask) task;
                callId = joinTask.getFyCallId();
                conferenceNumber = joinTask.getPhoneNumber();
                ProberManager.getInstance(appContext).setListener(proberCallback).start();
                return;
            default:
                FyLog.logWarn();
                return;
        }
    }

    @Override
    public final void onTaskFailed(int taskId, FYError error) {
        FyLog.logFlush();
        switch (taskId) {
            case 69:
            // Both create and join failures go to the listeners unchanged.
            case 70:
                notifyConferenceFailed(error);
                return;
            default:
                FyLog.logWarn();
                return;
        }
    }

    private static void notifyConferenceFailed(FYError error) {
        for (FYConferenceListener listener : listeners) {
            if (listener != null) {
                listener.onConferenceFailed(error);
            }
        }
    }

    /**
     * Passes the conferenceId current at event time: the create result, or the id given to join.
     */
    private void notifyJoinSuccessful() {
        for (FYConferenceListener listener : listeners) {
            if (listener != null) {
                listener.onConferenceJoinSuccessful(conferenceId);
            }
        }
    }

    private static void notifyConferenceRunning() {
        for (FYConferenceListener listener : listeners) {
            if (listener != null) {
                listener.onConferenceRunning();
            }
        }
    }

    private static void notifyConferenceEnd() {
        for (FYConferenceListener listener : listeners) {
            if (listener != null) {
                listener.onConferenceEnd();
            }
        }
    }

    private final class SipCallListener extends CoreListener {
		@Override
        public void callState(final FYSipCore core, final FYSipCall call, final FYSipCall.State state, final String message) {
            // On the main thread the event is handled at once; otherwise it is posted, and callId
            // is read only when the runnable runs.
            if (NetUtils.isMainThread()) {
                String currentCallId = call.getCallId();
                // Events for other calls, or those arriving while no call id is set, only log.
                if (TextUtils.isEmpty(callId) || !callId.equals(currentCallId)) {
                    FyLog.logDebug();
                    return;
                } else if (state == FYSipCall.State.OutgoingInit) {
                    notifyJoinSuccessful();
                    return;
                } else if (state == FYSipCall.State.Connected) {
                    notifyConferenceRunning();
                    return;
                } else if (state == FYSipCall.State.CallEnd) {
                    notifyConferenceEnd();
                    return;
                } else if (state == FYSipCall.State.Error) {
                    notifyConferenceFailed(new FYError(304003, 0, message));
                    return;
                } else {
                    return;
                }
            }
			MainThread.post(new Runnable() {
                public void run() {
                    String currentCallId = call.getCallId();
                    if (TextUtils.isEmpty(callId) || !callId.equals(currentCallId)) {
                        FyLog.logDebug();
                    } else if (state == FYSipCall.State.OutgoingInit) {
                        notifyJoinSuccessful();
                    } else if (state == FYSipCall.State.Connected) {
                        notifyConferenceRunning();
                    } else if (state == FYSipCall.State.CallEnd) {
                        notifyConferenceEnd();
                    } else if (state == FYSipCall.State.Error) {
                        notifyConferenceFailed(new FYError(304003, 0, message));
                    }
                }
            });
        }
    }

    /**
     * The result argument is not read; the number is captured now, but callId is read when the
     * posted call runs.
     */
    private final ErrorListener proberCallback = new ErrorListener() {
        public void onError(final int result) {
            FyLog.logFlush();
            final String number = conferenceNumber;
            FyLog.logUserEvent("FYConference", "SIP NewOutgoingCall, number:" + number + ", callId:" + callId);
			MainThread.post(new Runnable() {
                public void run() {
                    SdkCore.getInstance().newOutgoingCall(number, number, callId);
                }
            });
            // Detaching the callback stops later prober results from placing a second call.
            ProberManager.getInstance(appContext).setListener(null);
        }
    };

    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * Ends only the current call when one exists; otherwise it ends every call.
     */
    public void endConference() {
        FyLog.logUserEvent("FYConference", "invoke endConference():" + callId);

        if (SdkCore.isReady()) {
            FYSipCore sipCore = SdkCore.getCore();
            FYSipCall call = sipCore.getCurrentCall();
            if (call != null) {
                sipCore.terminateCall(call);
                return;
            }
            FyLog.logUserEvent("FYConference", "currentCall is null, end all calls!");
            sipCore.terminateAllCalls();
            return;
        }
        FyLog.logUserEvent("FYConference", "endConference() is not ready");
    }
    
    /**
     * A single object, so init's remove-then-add pair targets the same listener each time.
     */
    private SipCallListener sipListener = new SipCallListener();
}
