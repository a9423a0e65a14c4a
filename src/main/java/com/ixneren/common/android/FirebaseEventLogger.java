/*
 * Sends analytics events through one lazily created FirebaseAnalytics wrapper that is built from
 * the first context passed to getInstance and reused afterwards. Events carry either no parameters
 * or a string map copied key by key into a Bundle.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Wraps firebase analytics event logging
 */
public class FirebaseEventLogger {
  private static FirebaseEventLogger instance = null;

  public static FirebaseEventLogger getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseEventLogger(context);
    }
    return instance;
  }

  private final FirebaseAnalytics analytics;

  private FirebaseEventLogger(Context context) {
    analytics = FirebaseAnalytics.getInstance(context);
  }

  public void logEvent(String eventName) {
    analytics.logEvent(eventName, Bundle.EMPTY);
  }

  public void logEventWithParams(String eventName, Map<String, String> extras) {
    Bundle bundle = new Bundle(extras.size());
    for (String key : extras.keySet()) {
      bundle.putString(key, extras.get(key));
    }
    analytics.logEvent(eventName, bundle);
  }
}
