package com.ixneren.common.android;

/**
 * Sink for diagnostics. ReporterHolder supplies a log-only fallback until one is installed.
 */
public interface MessageLogger {
    void setValue(String key, String value);
    void logMessage(String message);
    void logException(Throwable t);
}
