// Stand-in for the native SIP/media engine's API: receives the engine's log lines.
package com.beltanex.core;

public interface FYSipLogHandler {
    /**
     * level: 1 debug, 2 trace, 4 message, 8 warning, 16 error.
     */
    void log(String domain, int level, String levelString, String msg, Throwable throwable);
}
