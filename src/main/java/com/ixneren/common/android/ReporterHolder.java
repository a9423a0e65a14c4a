/*
 * Holds one process-wide MessageLogger, which code such as AnalyticsTracker fetches when it needs
 * to report something. Until setReporter installs another, the default only writes what it would
 * report to Logger2. getReporter, getInstance and get all return the current reporter.
 */
package com.ixneren.common.android;

public abstract class ReporterHolder {
    private static final String TAG = "S";
    private static MessageLogger reporter = new MessageLogger() {

        @Override
        public void setValue(String key, String value) { Logger2.log(TAG, String.format("not set. would set %s -> %s", key, value)); }

        @Override
        public void logMessage(String message) { Logger2.log(TAG, "not set. would message: " + message);}

        @Override
        public void logException(Throwable t) { Logger2.logError(TAG, "not set. wants to log: ", t);}
    };

    public static MessageLogger getReporter() {
        return reporter;
    }

    public static MessageLogger getInstance() { return reporter; }

    public static MessageLogger get() { return reporter; }

    public static void setReporter(MessageLogger reporter) {
        ReporterHolder.reporter = reporter;
    }
}
