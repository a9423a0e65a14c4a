/*
 * Defines a reporter for key-value properties, messages and exceptions. Implementations supply the
 * three abstract methods, and every default method only forwards to one of them.
 */
package com.ixneren.common.android;

public interface MessageLogger {
    void setValue(String key, String value);
    void logMessage(String message);
    void logException(Throwable t);

    // Other names the callers use for the same three jobs.
    default void report(Throwable t) { logException(t); }
    /**
     * report is overloaded: a Throwable goes to logException and a String goes to logMessage.
     */
    default void report(String message) { logMessage(message); }
    default void reportException(Throwable t) { logException(t); }
    default void reportError(Throwable t) { logException(t); }
    default void reportError(String message) { logMessage(message); }
    default void reportMessage(String message) { logMessage(message); }
    default void log(String message) { logMessage(message); }
    default void setProperty(String key, String value) { setValue(key, value); }
}
