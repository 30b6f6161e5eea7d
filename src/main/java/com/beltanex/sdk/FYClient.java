/*
 * Connects the SDK to its servers and SIP core through one shared instance, and reports the result
 * to static listeners. init must run first, because connect reports error 301000 while the
 * application context is null. connect checks the stored credentials and then submits a register
 * task with this object as the task listener. Each completed task submits the next: 61 leads to a
 * GetTi task, 67 to the server connect info task, and 63 delivers the SIP domain, account and
 * password. On the main thread the SIP account is then written and success is reported.
 * connectState and the listener list are static, so instance and static methods share them.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.beltanex.base.MainThread;
import com.beltanex.base.SdkCore;
import com.beltanex.base.SipAccounts;
import com.beltanex.core.CoreListener;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskGetServerConnectInfo;
import com.beltanex.sdk.task.TaskListener;
import com.beltanex.sdk.tcp.FYTcpService;
import com.beltanex.sdk.util.NetUtils;
import com.beltanex.sdk.util.PrefsStore;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

/**
 * Only one object exists, reached through instance(); the tasks that connect submits call back
 * into it through the TaskListener methods.
 */
public class FYClient implements TaskListener {
    /**
     * Filled from the task 63 result; phonePwd is replaced by its decrypted form before it is
     * written to the SIP account.
     */
    String phoneId;
    String phonePwd;
    String fyDomain;
    String connectInfo;
    String userIp;

    /**
     * Set by init; while it is null, connect reports 301000 and no task is submitted.
     */
    Context appContext;

    /**
     * Set only by init; connect reports 301005 when it is empty.
     */
    private String channelId;

    /**
     * These four are overwritten by every connect call that is not rejected as already connecting,
     * even when the checks that follow then fail.
     */
    private String appId;
    private String appToken;
    String accountId;
    String accountPwd;

    /**
     * Static so that listeners added before the first connect still receive events; add, remove
     * and both notify loops lock on the list itself.
     */
    private static List<FYClientListener> listeners = new Vector<FYClientListener>();

    // 7: disconnected, 8: connecting, 9: connected
    private static int connectState = 7;


    private FYClient() {
    }

    /**
     * The holder class is loaded, and the instance created, on the first instance() call; JVM
     * class initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final FYClient INSTANCE = new FYClient();
    }

    public static FYClient instance() {
        return InstanceHolder.INSTANCE;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountPwd() {
        return accountPwd;
    }

    public static String getVersion(){
        return "2.0.0";
    }

    /**
     * Same as the four-argument form with the echo canceler enabled.
     */
    public void init(Context context, String channelId, boolean toggleLog) {
        init(context, channelId, toggleLog, true);
    }

    /**
     * Keeps the application context rather than the given one, so a short-lived context is not
     * retained; it also clears any earlier receive-call preparation.
     */
    public void init(Context context, String channelId, boolean toggleLog, boolean needEC) {
        appContext = context.getApplicationContext();
        this.channelId = channelId;
        SdkFlags.echoCancelerEnabled = needEC;
        SdkFlags.receiveCallPrepared = false;
        FyLog.init(appContext, toggleLog);
        FYSipCoreFactoryImpl.initialize();
        FyLog.logInfo("Feiyu SDK init, version:" + getVersion() + ", release:true");
    }

    /**
     * Null is logged and dropped; adding the same listener twice stores it twice, so it gets every
     * event twice.
     */
    public static void addListener(FYClientListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        } else {
            FyLog.logInfo("FYClientListener can not be null.");
        }
    }

    public static void removeListener(FYClientListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A null uri is stored as the marker "no_ring" instead of null.
     */
    public void setRing(Uri uri) {
        FyLog.logUserEvent("FYClient", "invoke setRing(): " + uri);

        String ring = uri == null ? "no_ring" : uri.toString();
        PrefsStore.setRing(appContext, ring);
    }

    public String getRing() {
        FyLog.logUserEvent("FYClient", "invoke getRing()");

        return PrefsStore.getRing(appContext);
    }

    /**
     * Stores nothing and returns false unless connected; the core is told to reload the ringback
     * only after the store succeeds.
     */
    public boolean setRingback(String filePath) {
        FyLog.logUserEvent("FYClient", "invoke setRingback()");
        if (isConnected()) {
            boolean success = PrefsStore.setRingback(appContext, filePath);
            if (success) {
                SdkCore.getInstance().updateRingback();
            }
            return success;
        }
        return false;
    }

    public String getRingback() {
        FyLog.logUserEvent("FYClient", "invoke getRingback()");

        return PrefsStore.getRingback(appContext);
    }

    public boolean isVibratorEnabled() {
        FyLog.logUserEvent("FYClient", "invoke isVibratorEnabled()");

        return PrefsStore.isVibratorEnabled(appContext);
    }

    /**
     * Returns true only when connected and the core reports that it needs an echo canceler; any
     * exception is logged and gives false.
     */
    public boolean startEcCalibration() {
        FyLog.logUserEvent("FYClient", "invoke startEcCalibration()");
        try {
            if (isConnected() && SdkCore.getCore().needsEchoCanceler()) {
                SdkCore.getInstance().startEchoCalibration();
                return true;
            }
        } catch (Exception e) {
            FyLog.logException("startEcCalibration error", e);
        }
        return false;
    }

    public void setVibratorEnabled(boolean enable) {
        FyLog.logUserEvent("FYClient", "invoke setVibratorEnabled():" + enable);

        PrefsStore.setVibratorEnabled(appContext, enable);
    }

    /**
     * Both conditions are needed: state 9 with a core that is not ready still counts as not
     * connected.
     */
    public static boolean isConnected() {
        return connectState == 9
                && SdkCore.isReady();
    }

    /**
     * The state drops to 7 first, so isConnected turns false before teardown; no listener is told
     * about the disconnect.
     */
    public void disconnect() {
        FyLog.logUserEvent("FYClient", "invoke disconnect()");

        setConnectState(7);
        ConnectivityReceiver.getInstance().unregister(appContext);
        stopSipService();
        if (appContext != null) {
            FYTcpService.stopTcpService(appContext);
        }
    }

    /**
     * Synchronized and rejected only in state 8, so a second call while connected (state 9) starts
     * a new connect.
     */
    public synchronized void connect(final String appId, final String appToken, String accountId, String accountPwd) {

        if (connectState == 8) {
            FyLog.logInfo("Can not connect when connecting.");
            return;
        }

        this.appId = appId;
        this.appToken = appToken;
        this.accountId = accountId;
        this.accountPwd = accountPwd;

        // The connectivity receiver is registered before validation, so it stays registered even
        // when a check below fails.
        setConnectState(8);
        if (appContext != null) {
            ConnectivityReceiver.getInstance().register(appContext);
        }
        FyLog.logUserEvent("FYClient", "invoke connect()");
        boolean isParamsOK = false;
        // Only the first failing check is reported: an empty appToken together with an empty
        // accountId gives 301002 alone, and the report sets the state back to 7.
        if (appContext == null) {
            reportConnectError(301000, 0);
        } else if (TextUtils.isEmpty(this.appId)) {
            reportConnectError(301001, 0);
        } else if (TextUtils.isEmpty(this.appToken)) {
            reportConnectError(301002, 0);
        } else if (TextUtils.isEmpty(this.accountId)) {
            reportConnectError(301003, 0);
        } else if (TextUtils.isEmpty(this.accountPwd)) {
            reportConnectError(301004, 0);
        } else if (TextUtils.isEmpty(this.channelId)) {
            reportConnectError(301005, 0);
        } else {
            isParamsOK = true;
        }

        if (isParamsOK) {
            // Starts the task chain; its results arrive in onTaskCompleted or onTaskFailed.
            TaskExecutor.submitSdkRegister(appContext, this);
        }

        // The log upload is submitted on every call that has a context, even when the parameters
        // fail.
        if (appContext != null) {
            TaskExecutor.submitUploadLog(appContext, false, null);
        }
    }

    public void uploadLog(FYUploadLogListener listener) {
        FyLog.logUserEvent("FYClient", "invoke uploadLog()");

        // Passes true where connect passes false, and hands over the caller's listener.
        TaskExecutor.submitUploadLog(appContext, true, listener);
    }

    public void getFyAccountOnlineState(String accountId, FyOnlineStateCallback callback) {
        FyLog.logUserEvent("FYClient", "invoke getFyAccountOnlineState()");

        // Both early returns only log, so the callback is never called for an empty id or a null
        // callback.
        if (TextUtils.isEmpty(accountId)) {
            FyLog.logInfo("fyAccountId can not be empty.");
            return;
        }
        if (callback == null) {
            FyLog.logInfo("FyAccountOnlineStateCallback can not be null.");
            return;
        }
        TaskExecutor.submitOnlineStateQuery(appContext, accountId, callback);
    }

    /**
     * Removes every proxy config and then refreshes the registers so the core applies the removal.
     */
    private void stopSipService() {
        try {
            FyLog.logDebug();
            if (!SdkCore.isReady()) {
                FyLog.logWarn("FYSipManager is not ready, can not stopSipService.");
            } else {
                clearProxyConfigs();
                SdkCore.getCore().refreshRegisters();
            }
        } catch (Exception e) {
            // Without a context only the log is closed; otherwise the exception is logged as an
            // error.
            if (appContext == null) {
                FyLog.logEnd();
            } else {
                FyLog.logError("FYClient", "stopSipService error", e);
            }
        }
    }

    /**
     * Static so other code in the package can call it; when the core is not ready or returns no
     * list, it only logs a warning.
     */
    static void clearProxyConfigs() {
        if (SdkCore.isReady()) {
            FYSipCore sipCore = SdkCore.getCore();
            FYSipProxyConfig[] cfgs = sipCore.getProxyConfigList();
            if (cfgs != null) {
                for (FYSipProxyConfig config : cfgs) {
                    sipCore.removeProxyConfig(config);
                }
                return;
            }
            FyLog.logWarn();
            return;
        }
        FyLog.logWarn();
    }

    /**
     * Only logs registration changes; connect registers it on the core in the task 63 handler.
     */
    private final class SipRegistrationListener extends CoreListener {
        @Override
        public void registrationState(FYSipCore sipCore, FYSipProxyConfig proxy, FYSipCore.RegistrationState regiState, String tip) {
            FyLog.logDebug();
        }
    }

    /**
     * A single object, so the remove-then-add pair in the task 63 handler always targets the same
     * listener and never adds it twice.
     */
    SipRegistrationListener sipListener = new SipRegistrationListener();

    @Override
    public final void onTaskCompleted(int taskId, BaseTask task) {
        FyLog.logFlush();
        // Task ids only choose the next step; the failure of any task goes to onTaskFailed
        // instead.
        switch (taskId) {
            case 61:
                TaskExecutor.submitGetTi(appContext, this);
                break;

            case 67:
                TaskExecutor.submitGetServerConnectInfo(appContext, this);
                break;

            // The three values are stored on the calling thread, and the runnable below reads them
            // later on the main thread.
            case 63:
                TaskGetServerConnectInfo taskGetSipServer = (TaskGetServerConnectInfo) task;
                fyDomain = taskGetSipServer.getPhoneIpAndPort();
                phoneId = taskGetSipServer.getPhoneAccountId();
                phonePwd = taskGetSipServer.getPhoneAccountPwd();

                MainThread.post(new Runnable() {
                    public void run() {
                        String tmpPw;
                        // Starts the core on demand, so the first successful connect is what
                        // creates it.
                        if (!SdkCore.isReady()) {
                            FyLog.logDebug();
                            SdkCore.start(appContext);
                        }
                        FYSipCore sipCore = SdkCore.getCoreOrNull();
                        if (sipCore != null) {
                            sipCore.removeListener(sipListener);
                            sipCore.addListener(sipListener);
                        }
                        FYCall.instance().init(appContext);
                        try {
                            // The password's default-charset bytes are decoded as UTF-8 and then
                            // decrypted natively. The result replaces phonePwd, which was
                            // freshly set above.
                            tmpPw = new String(phonePwd.getBytes(), "UTF-8");
                            tmpPw = FYNativeHelper.decryptPwd(tmpPw);
                            phonePwd = tmpPw;
                        } catch (UnsupportedEncodingException e) {
                            FyLog.logError("FYClient", "sip_encoding_error", e);
                            reportConnectError(300000, 30001);
                            return;
                        } catch (Exception e2) {
                            FyLog.logError("FYClient", "sip_decryptPwd_error", e2);
                            reportConnectError(300000, 30002);
                            return;
                        }
                        // These read the fields when the runnable runs, so they see values that a
                        // later connect call may have replaced.
                        if (TextUtils.isEmpty(accountId)) {
                            reportConnectError(300000, 30003);
                            return;
                        } else if (TextUtils.isEmpty(accountPwd)) {
                            reportConnectError(300000, 30004);
                            return;
                        }
                        try {
                            // All proxy configs are removed before the account is written, so only
                            // the new account stays registered.
                            clearProxyConfigs();
                            try {
                                SipAccounts accounts = SipAccounts.getInstance();
                                accounts.prepare();
                                accounts.reload();
                                int total = SipAccounts.getAccountCount();
                                String log = "phoneId:" + phoneId + ", sip domain:" + fyDomain;
                                FyLog.logInfo("FYClient", "Register sip, " + log);
                                FyLog.logDebug();
                                // If accounts already exist, the static setters update them; if
                                // none exist, the Builder creates and saves a new one with the
                                // same three values.
                                if (total > 0) {
                                    SipAccounts.setUsername(phoneId);
                                    SipAccounts.setPassword(phonePwd);
                                    SipAccounts.setDomain(fyDomain);
                                } else {
                                    SipAccounts.Builder edit = new SipAccounts.Builder(SdkCore.getCore());
                                    edit.setUsername(phoneId);
                                    edit.setPassword(phonePwd);
                                    edit.setDomain(fyDomain);
                                    edit.save();
                                }
                                SipAccounts.commit();
                                // Success is reported right after the account is committed, not
                                // from a registration callback.
                                setRegisterEnabled(false);
                                notifyConnectionSuccessful();
                            } catch (FYSipCoreException e3) {
                                FyLog.logError("FYClient", "sip, save new account error", e3);
                                reportConnectError(300000, 30007);
                            } catch (Exception e4) {
                                FyLog.logError("FYClient", "sip, register error", e4);
                                reportConnectError(300000, 30005);
                            }
                            // Runs whether the account write succeeded or was reported as failed.
                            FYTcpService.startTcpService(appContext);
                        } catch (Exception e5) {
                            FyLog.logException("register sip deleteAccount error", e5);
                        }
                    }
                });
                break;

            default:
                FyLog.logWarn();
                break;
        }
    }

    @Override
    public final void onTaskFailed(int taskId, FYError error) {
        FyLog.logFlush();

        notifyConnectionFailed(error);
    }

    private static void reportConnectError(int code, int subCode) {
        notifyConnectionFailed(new FYError(code, subCode));
    }

    /**
     * The state is set before the listeners run, so a listener that calls connect is not rejected
     * as already connecting.
     */
    private static void notifyConnectionFailed(FYError error) {
        setConnectState(7);
        FyLog.logInfo("FYClient", "Connected failed:" + error);
        synchronized (listeners) {
            for (FYClientListener fySdkListener : listeners) {
                if (fySdkListener != null) {
                    fySdkListener.onConnectionFailed(error);
                }
            }
        }
    }

    /**
     * A second call while in state 9 only logs, so listeners hear success once per connect.
     */
    static void notifyConnectionSuccessful() {
        if (connectState == 9) {
            FyLog.logInfo("FYClient", "Already connected, not feedback");
            return;
        }
        FyLog.logInfo("FYClient", "Connected success, feedback.");
        setConnectState(9);
        synchronized (listeners) {
            for (FYClientListener fySdkListener : listeners) {
                if (fySdkListener != null) {
                    fySdkListener.onConnectionSuccessful();
                }
            }
        }
    }

    private static void setConnectState(int newState) {
        if (newState == 7 ||
                newState == 9 ||
                newState == 8) {
            connectState = newState;
        }
    }

    /**
     * Changes the default proxy config only when the value differs; for example, a current true
     * with false requested is edited, while a current false only logs.
     */
    static void setRegisterEnabled(boolean enabled) {
        if (!SdkCore.isReady()) {
            FyLog.logWarn("FYSipManager not ready, cannot setRegisterEnabled to " + enabled);
            return;
        }
        FYSipProxyConfig proxyConfig = SdkCore.getCore().getDefaultProxyConfig();
        if (proxyConfig != null) {
            boolean isRegisterEnabled = proxyConfig.registerEnabled();
            FyLog.logInfo("FYClient", "Cur registerEnabled:" + isRegisterEnabled + ", set to " + enabled);
            if (isRegisterEnabled != enabled) {
                proxyConfig.edit().enableRegister(enabled).done();
            }
            return;
        }
        FyLog.logWarn("ProxyConfig is null, cannot edit registerEnabled to " + enabled);
    }


    /**
     * Runs the work right away on the main thread; from any other thread it is posted there.
     */
    public void prepareReceiveCall() {
        FyLog.logUserEvent("FYClient", "invoke prepareReceiveCall()");
        if (NetUtils.isMainThread()) {
            prepareReceiveCallInternal();
        } else {
            MainThread.post(new Runnable() {
                public void run() {
                    prepareReceiveCallInternal();
                }
            });
        }
    }

    /**
     * Does nothing while a call is active; otherwise it sets the prepared flag and starts the
     * prober.
     */
    private void prepareReceiveCallInternal() {
        if (SdkCore.isReady()) {
            if (FYCall.instance().isInCall()) {
                FyLog.logWarn();
                return;
            }
            SdkFlags.receiveCallPrepared = true;
            ProberManager.getInstance(appContext).start();
            return;
        }
        FyLog.logWarn("Prepare Call, FYSipManager not ready, return");
    }
}
