// Stand-in for Google Analytics' Logger: the stand-in logs nothing, so the log level is not kept.
package com.google.android.gms.analytics;

public class Logger {

    Logger() {
    }

    public void setLogLevel(int level) {
    }

    public static class LogLevel {
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
