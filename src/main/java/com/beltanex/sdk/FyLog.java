/*
 * Logging helper with two outputs: messages sent to logcat only when enabled in init, and records
 * appended to a per-account daily file on storage. The file path, device details and network label
 * are all read at the moment of writing, and each record is encoded as a single line. init must
 * run first because writing uses the stored context for the app files directory and the network
 * type; until it has, file writes fail and are silently dropped.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.beltanex.sdk.util.Encoder;
import com.beltanex.sdk.util.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class FyLog {

    public static String TAG = "fylib";
    public static boolean enabled = true;
    private static Context appContext;
    /**
     * Gates only the logcat calls; file records are written regardless.
     */
    private static boolean logcatEnabled = false;

    public static void init(Context context, boolean toggleLog) {
        appContext = context;
        logcatEnabled = toggleLog;
    }

    public final static void logInfo(String msg) {
        if (logcatEnabled) {
            Log.i(FyLog.TAG, msg);
        }
    }

    public final static void logException(String msg, Throwable e) {
        writeLog(FyLog.LOG_ERROR, "other", msg, e);
    }

    public final static void logError(String msg) {
        writeLog(FyLog.LOG_ERROR, "other", msg, null);
    }

    /**
     * These no-argument methods and logWarn() have empty bodies, so calls to them throughout the
     * code have no effect.
     */
    public static void logBegin() {
    }

    public static void logEnd() {
    }

    public static void logFlush() {
    }

    public static void logRetry() {
    }

    public static void logDebug() {
    }

    public static void logWarn() {
    }

    /**
     * Goes to logcat only, like logInfo(String).
     */
    public final static void logWarn(String msg) {
        if (logcatEnabled) {
            Log.w(FyLog.TAG, msg);
        }
    }

    private static String stackTraceOf(Throwable e) {
        if (e != null) {
            return Log.getStackTraceString(e);
        }
        return "throwable is null";
    }

    static final int LOG_ERROR = 1;
    static final int LOG_INFO = 2;

    /**
     * Unlike logInfo(String), this goes to the log file and not to logcat.
     */
    public static void logInfo(String tag, String msg) {
        writeLog(LOG_INFO, tag, msg, null);
    }

    public static void logError(String tag, String msg) {
        writeLog(LOG_ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable e) {
        writeLog(LOG_ERROR, tag, msg, e);
    }

    /**
     * Sends the bare message to logcat, if enabled, and a "[tag] msg" record to the file under the
     * fixed tag UserEvent; for tag call and msg dial the file text is "[call] dial".
     */
    public static void logUserEvent(String tag, String msg) {
        logInfo(msg);
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(tag).append("] ").append(msg);
        writeLog(LOG_INFO, "UserEvent", sb.toString(), null);
    }

    /**
     * Any Exception on the way, from a missing context to an I/O failure, is caught and ignored,
     * so callers never see Exceptions from logging; the finally block closes the streams even when
     * writing stops early.
     */
    private static void writeLog(int level, String tag, String msg, Throwable throwable) {
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            String logPath = null;
            // External storage is used when NetUtils reports an SD card, otherwise the app's
            // private files directory.
            if (NetUtils.isSdCardMounted()) {
                logPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "AcmeLib";
            } else {
                logPath = appContext.getFilesDir() + File.separator + "AcmeLib";
            }

            File logDir = new File(logPath);

            // A plain file occupying the folder's path is deleted so the directory can be created
            // in its place.
            if (!logDir.exists() || !logDir.isDirectory()) {
                logDir.delete();
                logDir.mkdir();
            }

            // one log file per account and day, emptied once it grows past 2 MB
            File logFile = null;
            String accountId = FYClient.instance().getAccountId();
            // Without an account ID no file name can be built, so the record is dropped.
            if (!TextUtils.isEmpty(accountId)) {
                logFile = new File(logDir.getAbsolutePath() + File.separator + accountId + "_" + NetUtils.formatDate("yyyyMMdd") + ".log");
                if (logFile.exists()) {
                    // Opening a FileWriter without append and writing nothing truncates the file,
                    // discarding that day's earlier records once they exceed 2097152 bytes.
                    if (logFile.length() > 2 * 1024 * 1024) {
                        FileWriter fw = new FileWriter(logFile);
                        fw.write("");
                        fw.close();
                    }
                } else {
                    logFile.createNewFile();
                }
            }

            if (logFile == null) {
                return;
            }

            fos = new FileOutputStream(logFile, true);
            pw = new PrintWriter(fos);

            StringBuilder sb = new StringBuilder();
            if (msg != null) {
                sb.append(msg);
            }
            if (throwable != null) {
                sb.append("\n");
                sb.append(FyLog.stackTraceOf(throwable));
            }

            msg = sb.toString();
            msg = msg == null ? "null" : msg;

            StringBuilder content = new StringBuilder();
            // Record layout is time|level|appId|accountId|version|Android|OS
            // release|model|network|tag|message, with level Error, Info or, for any other value,
            // Tag.
            content.append(NetUtils.formatDate("yyyy-MM-dd HH:mm:ss"));
            content.append("|");
            switch (level) {
                case LOG_ERROR:
                    content.append("Error");
                    break;
                case LOG_INFO:
                    content.append("Info");
                    break;
                default:
                    content.append("Tag");
            }

            content.append("|");
            content.append(FYClient.instance().getAppId());

            content.append("|");
            content.append(FYClient.instance().getAccountId());

            content.append("|");
            content.append(FYClient.getVersion());
            content.append("|");
            content.append("Android");

            content.append("|");
            content.append(Build.VERSION.RELEASE);

            content.append("|");
            content.append(Build.MODEL);

            content.append("|");
            String networkType = "unknown";
            // Maps NetUtils codes 1 to 4, 0 and -1 to labels; any other code keeps the label
            // unknown.
            switch (NetUtils.getNetworkType(appContext)) {
                case 1:
                    networkType = "wifi";
                    break;
                case 2:
                    networkType = "2G";
                    break;
                case 3:
                    networkType = "3G";
                    break;
                case 4:
                    networkType = "4G";
                    break;
                case 0:
                    networkType = "unknown";
                    break;
                case -1:
                    networkType = "unavailable";
                    break;
            }
            content.append(networkType);
            content.append("|");
            content.append(tag);
            content.append("|");
            content.append(msg);
            // Converted with the platform default charset via getBytes, encoded, then written as
            // one line appended to the file.
            String contentBase64 = Encoder.encode(content.toString().getBytes());
            pw.println(contentBase64);
            pw.flush();
            fos.flush();
            pw.close();
            fos.close();
        } catch (Exception e) {
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
