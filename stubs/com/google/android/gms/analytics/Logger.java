// Stand-in for Google Analytics' Logger: keeps the log level; the stand-in logs nothing.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public static class LogLevel {
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
