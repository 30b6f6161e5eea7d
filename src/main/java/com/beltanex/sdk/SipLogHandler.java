/*
 * Forwards SIP stack log lines to FyLog, splitting long messages at newlines and printing them
 * only when the SDK debug settings allow it.
 */
package com.beltanex.sdk;

import com.beltanex.core.FYSipLogHandler;

/**
 * 控制Sip sdk日志
 */
public final class SipLogHandler implements FYSipLogHandler {

    @Override
    final public void log(String domain, int level, String levelString, String msg, Throwable throwable) {
        String logToPrint = levelString + " " + msg;
        // A message over 512 characters is logged as one entry per newline-separated chunk; a long
        // message without newlines is still logged whole.
        if (logToPrint.length() > 512) {

            String[] chunks = logToPrint.split("\n");
            for (String chunk : chunks) {
                logWithLevel(level, chunk);
            }
        } else {
            logWithLevel(level, logToPrint);
        }
    }

    private static void logWithLevel(int level, String msg) {
        int uaLevel;
        // Maps levels 1, 2, 4, 8 and 16 to 1 through 5; any other value counts as 3.
        switch (level) {
            case 1:
                uaLevel = 1;
                break;
            case 2:
                uaLevel = 2;
                break;
            case 4:
                uaLevel = 3;
                break;
            case 8:
                uaLevel = 4;
                break;
            case 16:
                uaLevel = 5;
                break;
            default:
                uaLevel = 3;
                break;
        }

        // A line is printed only when logLevel is non-zero, sipDebug is on and the mapped level
        // reaches the threshold. For example, level 8 maps to 4 and passes a threshold of 3. All
        // lines go out at error level.
        if (SdkFlags.logLevel != 0 && uaLevel >= SdkFlags.logLevel
                && SdkFlags.sipDebug) {
            FyLog.logError("sip", "[SipLog] " + msg);
        }
    }
}
