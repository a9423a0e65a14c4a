/*
 * Keeps one Facebook app events logger per process, built from the application context on the
 * first getInstance call and reused afterwards. Events go out by name alone or with string
 * parameters copied into a Bundle. Screen views are logged as "screen_view" events carrying the
 * caller's simple class name.
 */
package com.ixneren.common.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

/**
 * Wraps Facebook app events logging for Analytics.
 */
public class FacebookAnalytics {
  private static FacebookAnalytics instance = null;

  private final AppEventsLogger logger;

  private FacebookAnalytics(Context context) {
    logger = AppEventsLogger.newLogger(context.getApplicationContext());
  }

  public static synchronized FacebookAnalytics getInstance(Context context) {
    // Only the first call's context is used; later calls return the same instance and ignore their
    // argument.
    if (instance == null) {
      instance = new FacebookAnalytics(context);
    }
    return instance;
  }

  public void logEvent(String eventName) {
    logger.logEvent(eventName);
  }

  public void logEventWithParams(String eventName, Map<String, String> params) {
    // params must not be null; each entry becomes a string extra under its key.
    Bundle bundle = new Bundle(params.size());
    for (Map.Entry<String, String> entry : params.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    logger.logEvent(eventName, bundle);
  }

  public void activateApp(Context context) {
    // The cast holds because an application context is the Application object.
    AppEventsLogger.activateApp((Application) context.getApplicationContext());
  }

  /**
   * Logs the screen by the context's class name.
   */
  public void trackActivity(Context context) {
    Bundle bundle = new Bundle(1);
    bundle.putString("screen", context.getClass().getSimpleName());
    logger.logEvent("screen_view", bundle);
  }
}
