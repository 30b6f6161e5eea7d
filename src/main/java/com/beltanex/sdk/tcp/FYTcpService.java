/*
 * Android service that owns the single XMPP push connection, kept in the static connection field
 * that MessageSender also reads. startTcpService and stopTcpService both deliver a start command
 * with an event extra of 1 or 0. onStartCommand then runs either a connect-and-login or a
 * disconnect on TaskExecutor, so network work happens off the main thread. A successful login
 * registers a chat listener that attaches IncomingMessageListener to each new chat. The connection
 * listener sets the field to null when the connection closes or reconnection fails, which is how
 * isTcpConnected and the repeat-start check learn that the link is gone.
 */
package com.beltanex.sdk.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.beltanex.sdk.FYNativeHelper;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class FYTcpService extends Service {

    /**
     * Application context captured in onCreate; the worker runnables use it to read configuration
     * and preferences.
     */
    Context appContext;

    /**
     * Shared across the package: the worker thread, its catch block and the connection listener
     * write it, and MessageSender reads it. It is set to null after a close or a failure.
     */
    public static AbstractXMPPConnection connection;

    /**
     * Replaced on each successful login; the chat listener reads this field when a chat is
     * created, so new chats get the newest instance.
     */
    IncomingMessageListener messageListener;

    public static boolean isTcpConnected() {
        /**
         * 判断一个tcp连接是否连上
         */
        if (connection != null && connection.isConnected()) {
            // True only when a connection object exists and reports being connected;
            // authentication is not checked.
            return true;
        }
        return false;
    }

    /**
     * 开启服务
     * @param appContext
     */
    public static void startTcpService(Context appContext) {
        try {
            FyLog.logDebug();
            if (appContext == null) {
                FyLog.logEnd();
                return;
            }

            // Starting the service, rather than binding to it, delivers the event to
            // onStartCommand; any value other than 0 takes the connect branch.
            Intent intent = new Intent();
            intent.setClass(appContext, FYTcpService.class);
            intent.putExtra("event", 1);
            appContext.startService(intent);
        } catch (Exception e) {
            FyLog.logError("[TCP] startTcpService error:" + e.getMessage());
        }
    }

    /**
     * 关闭服务
     * @param appContext
     */
    public static void stopTcpService(Context appContext) {
        try {
            FyLog.logDebug();
            if (appContext == null) {
                FyLog.logEnd();
                return;
            }

            // The disconnect is sent as a start command so that it runs inside the service; the
            // service itself is not stopped here.
            Intent intent = new Intent();
            intent.setClass(appContext, FYTcpService.class);
            intent.putExtra("event", 0);
            appContext.startService(intent);
        } catch (Exception e) {
            FyLog.logError("[TCP] stopTcpService error:" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers interact only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /* 如果Service被终止
     * 当资源变的可用时，Service会自动重启
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, and in that case
        // nothing is done until the next command.
        if (null != intent) {
            // A missing extra defaults to 0, which means disconnect.
            final int event = intent.getIntExtra("event", 0);
            switch (event) {
                case 0:// 断开
                    FyLog.logDebug();
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 关闭连接
                                if (connection != null && connection.isConnected()) {
                                    connection.disconnect();
                                }
                            } catch (Exception e) {
                                FyLog.logException("[TCP] disConnectXMPP error", e);
                            }
                        }
                    });
                    break;

                default:
                    FyLog.logDebug();
                    // 创建并开启常驻连接线程
                    // 如果已经连接上不需要重复连接
                    if (connection != null && connection.isConnected()) {
                        FyLog.logDebug();
                        break;
                    }

                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean isLogin = true;
                                /**** 读取需要登录的相关参数 *****/
                                String host = ConfigUtils.getTcpIp(appContext);
                                int port = ConfigUtils.getTcpPort(appContext);
                                String serviceName = ConfigUtils.getTcpServiceName(appContext);
                                String username = PrefsStore.getTcpId(appContext);
                                String storedPassword = PrefsStore.getTcpPwd(appContext);

                                // 取保存的密码并解密
                                String password = new String(storedPassword.getBytes(), "UTF-8");
                                FyLog.logDebug();
                                // 解密
                                if (!TextUtils.isEmpty(password)) {
                                    // Only a non-empty value is passed to native decryption; an
                                    // empty one stays empty and fails the check below.
                                    password = FYNativeHelper.decryptPwd(password);
                                }

                                // 参数检查
                                FyLog.logInfo("TCP", "host:" + host + ", port:" + port
                                        + ", serviceName:" + serviceName + ", username:" + username
                                        + ", pwd:***");

                                // The checks run in order, so only the first missing value is
                                // logged; if any value is missing, login is skipped and this
                                // runnable does not retry. The port is not checked.
                                if (TextUtils.isEmpty(username)) {
                                    FyLog.logError("TCP", "FYTcpService username is empty");
                                    isLogin = false;
                                } else if (TextUtils.isEmpty(password)) {
                                    FyLog.logError("TCP", "FYTcpService pwd is empty");
                                    isLogin = false;
                                } else if (TextUtils.isEmpty(serviceName)) {
                                    FyLog.logError("TCP", "FYTcpService serviceName is empty");
                                    isLogin = false;
                                } else if(TextUtils.isEmpty(host)) {
                                    FyLog.logError("TCP", "FYTcpService host is empty");
                                    isLogin = false;
                                }

                                if (isLogin) {
                                    // Initialising with null key and trust managers makes the
                                    // context use the default key managers and the platform's
                                    // default trust managers.
                                    SSLContext sc = SSLContext.getInstance("SSL");
                                    sc.init(null, null, new SecureRandom());

                                    // 创建一个连接配置对象
                                    XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                                            .setUsernameAndPassword(username, password)
                                            .setServiceName(serviceName)
                                            .setHost(host)
                                            .setPort(port)
                                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                                            .setCustomSSLContext(sc)
                                            .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                                            .setConnectTimeout(10000).build();

                                    // The field is assigned before connect, so if connect or login
                                    // throws, it stays set until the catch block disconnects it
                                    // and clears it.
                                    connection = new XMPPTCPConnection(config);
                                    // The listener is registered before connect, so the connected
                                    // and authenticated callbacks fire for this attempt.
                                    connection.addConnectionListener(connectionListener);

                                    // 连接服务器
                                    connection.connect();
                                    // 给予相应的身份验证
                                    connection.login();

                                    // Created after login and before the chat listener is
                                    // registered, so chatCreated never reads a stale null field.
                                    messageListener = new IncomingMessageListener(appContext);

                                    FyLog.logDebug();
                                    ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListener() {
                                        @Override
                                        public void chatCreated(Chat chat, boolean createdLocally) {
                                            try {
                                                // 删除原消息监听，并重新添加新的监听
                                                chat.removeMessageListener(messageListener);
                                                chat.addMessageListener(messageListener);
                                            } catch(Exception e) {
                                                FyLog.logException("[TCP] createChatListener error", e);
                                            }
                                        }
                                    });
                                }
                                // 退出线程体
                                return;
                            } catch (Exception e) {
                                FyLog.logException("[TCP] startConnectLoginXMPP error", e);
                                // a connection whose login failed is still open: close it
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                // Clearing the field lets the next start command attempt a fresh
                                // connection instead of being blocked by a dead object.
                                connection = null;
                            }
                        }
                    });
                    break;
            }
        }
        return START_STICKY;

    }

    /**
     * The two close callbacks and reconnectionFailed clear the static field; the other callbacks
     * only log.
     */
    ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection xmppConnection) {
            FyLog.logInfo("TCP", "FYTcpService connected");
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection,
                                  boolean resumed) {
            FyLog.logInfo("TCP", "FYTcpService authenticated, resumed:" + resumed);
        }

        @Override
        public void connectionClosed() {
            FyLog.logInfo("TCP", "FYTcpService connectionClosed");
            connection = null;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            FyLog.logError("TCP", "FYTcpService connectionClosedOnError:" + e.getMessage());
            connection = null;
        }

        @Override
        public void reconnectionSuccessful() {
            FyLog.logInfo("TCP", "FYTcpService reconnectionSuccessful");
        }

        @Override
        public void reconnectingIn(int seconds) {
            FyLog.logInfo("TCP", "FYTcpService reconnectingIn:" + seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            FyLog.logError("TCP", "FYTcpService reconnectionFailed:" + e.getMessage());
            connection = null;
        }
    };

}
