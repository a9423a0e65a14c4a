/*
 * Sends every call to android.util.Log at info, debug, warn or error level, putting a shared
 * prefix in front of the tag. The alias methods only pass their arguments on to debug, info, warn
 * or error; log goes to Log.i directly. The prefix is one static field read on each call, so after
 * setTagPrefix every later call uses the new prefix, whichever thread makes it. Until setTagPrefix
 * runs, the prefix is empty and tags pass through unchanged.
 */
package com.ixneren.common.android;

import android.util.Log;

/**
 * Static log facade over android.util.Log. Every tag gets the prefix that AppInitializer sets from
 * the current app's short name, e.g. "SM_" + tag.
 */
public abstract class Logger2 {
  /**
   * Volatile so that a prefix set on one thread is seen by calls on any other thread.
   */
  private static volatile String tagPrefix = "";

  public static void setTagPrefix(String prefix) {
    // A null or empty prefix means no prefix at all, so no lone underscore appears; for example,
    // prefix "AB" with tag "Net" gives "AB_Net".
    tagPrefix = prefix == null || prefix.isEmpty() ? "" : prefix + "_";
  }

  private static String tag(String tag) {
    // The prefix is read here on every call, so a change applies to the next message.
    return tagPrefix + tag;
  }

  public static void log(String tag, String message) {
    // Despite its name, log writes at info level, the same as info.
    Log.i(tag(tag), message);
  }

  public static void log(String tag, String message, Throwable t) {
    Log.i(tag(tag), message, t);
  }

  public static void debug(String tag, String message) {
    Log.d(tag(tag), message);
  }

  public static void logDebug(String tag, String message) {
    debug(tag, message);
  }

  public static void info(String tag, String message) {
    Log.i(tag(tag), message);
  }

  public static void logInfo(String tag, String message) {
    info(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag(tag), message);
  }

  public static void warn(String tag, String message, Throwable t) {
    Log.w(tag(tag), message, t);
  }

  public static void warning(String tag, String message) {
    warn(tag, message);
  }

  public static void warning(String tag, String message, Throwable t) {
    warn(tag, message, t);
  }

  public static void logWarning(String tag, String message) {
    warn(tag, message);
  }

  public static void logWarning(String tag, String message, Throwable t) {
    warn(tag, message, t);
  }

  public static void logWarn(String tag, String message) {
    warn(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag(tag), message);
  }

  public static void error(String tag, String message, Throwable t) {
    Log.e(tag(tag), message, t);
  }

  public static void logError(String tag, String message) {
    error(tag, message);
  }

  public static void logError(String tag, String message, Throwable t) {
    error(tag, message, t);
  }

  /**
   * logException, logThrowable, errorWithCause and errorWithThrowable all write at error level,
   * the same as error.
   */
  public static void logException(String tag, String message, Throwable t) {
    error(tag, message, t);
  }

  public static void logThrowable(String tag, String message, Throwable t) {
    error(tag, message, t);
  }

  public static void errorWithCause(String tag, String message, Throwable t) {
    error(tag, message, t);
  }

  public static void errorWithThrowable(String tag, String message, Throwable t) {
    error(tag, message, t);
  }
}
