/*
 * Sends app events to up to three analytics backends (a Google Analytics tracker, a Facebook
 * logger and a Firebase logger) and always records them with the reporter from ReporterHolder. A
 * backend is used only after its start method succeeds. Its started flag gates every send, so
 * calls made before the start method or after a failed one skip that backend without error. Most
 * public methods are alternate names that end in trackEvent, trackEventWithParams, trackScreenView
 * or trackActivity. Flat string parameters go to GA by position and to the other two backends as a
 * map built by toMap.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Analytics {
  private AnalyticsTracker googleAnalytics;
  /**
   * Each started flag turns true only when its start method finishes without throwing, and false
   * again if a later start call fails, so the matching backend field is read only while its flag
   * is true.
   */
  private boolean enabled, gaStarted, fbStarted, firebaseStarted;
  private FacebookAnalytics facebookAnalytics;
  private FirebaseEventLogger firebaseAnalytics;

  /**
   * The constant's name(), "USER_EVENT" or "NON_USER_EVENT", is the key under which events are
   * recorded with the reporter.
   */
  public enum EventType {
    USER_EVENT, NON_USER_EVENT
  }

  /**
   * The event types under the name some callers use.
   */
  public interface Category {
    EventType USER_EVENT = EventType.USER_EVENT;
    EventType NON_USER_EVENT = EventType.NON_USER_EVENT;
  }

  /**
   * Every backend begins off here and is switched on only by startFacebook, startFirebase or
   * startGoogleAnalytics.
   */
  public Analytics(Context context, String trackingId) {
    this.googleAnalytics = null;
    this.enabled = true;
    this.gaStarted = false;
    this.fbStarted = false;
    this.facebookAnalytics = null;
    this.firebaseStarted = false;
  }
  
  /**
   * A single bare value is stored under the key "value", so "x" gives {value=x}.
   */
  public static Map valueMap(String value){
	  Map<String,String> map = new HashMap<String,String>(1);
	  map.put("value", value);
	  return map;
  }

  /**
   * Reads arguments as key, value, key, value. ("a","1","b","2") gives {a=1, b=2}. A trailing key
   * with no value is left out, so ("a","1","b") gives {a=1}. No arguments give an empty map.
   */
  public static Map toMap(String... kvs) {
    if (kvs.length == 1) {
      //automatically use "value" key
      return valueMap(kvs[0]);
    }
    Map<String, String> map = new HashMap<String, String>((kvs.length + 1) / 2);
    for (int i = 0; i < kvs.length - 1; i += 2) {
      map.put(kvs[i], kvs[i + 1]);
    }

    return map;
  }

  /**
   * Turns off the Facebook SDK's debug logging. Any Throwable, including an Error from a missing
   * SDK class, is logged and reported as false rather than thrown.
   */
  public boolean startFacebook(Context context) {
    try {
      this.facebookAnalytics = FacebookAnalytics.getInstance(context);
      FacebookSdk.setIsDebugEnabled(false);
      fbStarted = true;
    } catch (Throwable t) {
      fbStarted = false;
      Logger2.logError("Analytics", "Failed to start FBA", t);
    }
    return fbStarted;
  }
  
  public boolean startFirebase(Context context) {
    try {
      this.firebaseAnalytics = FirebaseEventLogger.getInstance(context);
      firebaseStarted = true;
    } catch (Throwable t) {
      firebaseStarted = false;
      Logger2.logError("Analytics", "Failed to start firebase analytics: ", t);
    }
    return firebaseStarted;
  }

  /**
   * The tracker is sampled at trackingRate. If getInstance or startSampledTracker throws, GA stays
   * off even when the tracker field was already assigned.
   */
  public boolean startGoogleAnalytics(Context context, String trackingId, double trackingRate) {
    try {
      this.googleAnalytics = AnalyticsTracker.getInstance(context);
      this.googleAnalytics.startSampledTracker(trackingId, trackingRate);
      gaStarted = true;
    } catch (Throwable t) {
      gaStarted = false;
      Logger2.logError("Analytics", "Failed to start GA", t);
    }

    return gaStarted;
  }

  public void logNoop(String message) {
  }

  /**
   * Passes the index and value to GA's sendExperiment, and does so only when GA is on.
   */
  public void setCustomDimension(int index, String value) {
    if (gaStarted) {
      googleAnalytics.sendExperiment(index, value);
    }
  }

  /**
   * The reporter gets the event even when no backend is on. Each started backend receives only the
   * name.
   */
  public void trackEvent(EventType eventType, String name) {
    ReporterHolder.getReporter().setValue(eventType.name(), name);
    if (gaStarted) {
      googleAnalytics.sendUserEvent(eventType, name);
    }
    if (fbStarted) {
      this.facebookAnalytics.logEvent(name);
    }
    if (firebaseStarted) {
      this.firebaseAnalytics.logEvent(name);
    }
  }

  /**
   * The reporter gets the event name and a log line with the parameters before any backend is
   * tried, so it sees the event even when GA skips it.
   */
  public void trackEventWithParams(EventType eventType, String name, String... params) {
    ReporterHolder.getReporter().setValue(eventType.name(), name);
    ReporterHolder.getReporter().logMessage("Tracked Event: " + eventType.name() + " : " + name + " : " + Arrays.toString(params));
    if (gaStarted) {
      // GA takes only one to three parameters, by position. No parameters or more than three send
      // nothing to GA. With three, the third must parse as a long: ("cat","lbl","7") sends value
      // 7, while ("cat","lbl","x") logs a debug message and sends nothing to GA.
      switch (params.length) {
        case 1:
          googleAnalytics.sendUserEvent(eventType, name, params[0]);
          break;
        case 2:
          googleAnalytics.sendUserEvent(eventType, name, params[0], params[1]);
          break;
        case 3:
          try {
            long value = Long.parseLong(params[2]);
            googleAnalytics.sendUserEvent(eventType, name, params[0], params[1], value);
          } catch (NumberFormatException e) {
            //cannot send value to GA - it's not numerical
            Logger2.logDebug("Analytics", "Could not send GA event, expecting numerical value, but got: " + params[2]);
          }
      }
    }

    if (fbStarted) {
      // Facebook and Firebase get toMap(params), so one parameter becomes {value=p} and
      // ("a","b","7") becomes {a=b}, which drops "7".
      this.facebookAnalytics.logEventWithParams(name, toMap(params));
    }
    if (firebaseStarted) {
      this.firebaseAnalytics.logEventWithParams(name, toMap(params));
    }
  }

  /**
   * Track significant user events.
   *
   * */
  public void trackUserEvent(String stringId) {
    trackEvent(EventType.USER_EVENT, stringId);
  }

  public void trackUserFlag(String name, boolean flagValue) {
    // The flag is sent as the text "true" or "false". It becomes a one-parameter user event, which
    // goes to Facebook and Firebase as {value=true}.
    String param = String.valueOf(flagValue);

    trackUserEventWithParams(name, param);
  }

  public void trackUserEventWithParams(String eventName, String... params) {
    trackEventWithParams(EventType.USER_EVENT, eventName, params);
  }

  /**
   * Track events that are not significant user events.
   *
   * */
  public void trackNonUserEvent(String eventName) {
    trackEvent(EventType.NON_USER_EVENT, eventName);
  }

  public void trackReferrer(Context context, String referrer) {
    Map<String, String> referrerMap = new HashMap<>();
    String referrerValue = "NA";
    if (referrer != null) {
      // "&amp;" is decoded, parts are split on "&" or "%26", each pair on "=" or "%3D", and "%20"
      // becomes a space. Parsing stops at the first part without exactly one separator, keeping
      // earlier pairs. "s=a%20b&x" gives {s="a b"}. A null referrer sends "NA" to GA and an empty
      // map to the others.
      referrerValue = referrer.replaceAll("&amp;", "&");
      String []params = referrerValue.split("%26|&");
      for (String param : params) {
        String keyValue[] = param.split("%3D|=");
        if (keyValue.length != 2) break;
        referrerMap.put(keyValue[0], keyValue[1].replaceAll("%20", " "));
      }
    }
    if (fbStarted) {
      this.facebookAnalytics.logEventWithParams("Referrer", referrerMap);
    }
    if (gaStarted) {
      this.googleAnalytics.sendReferrer(referrerValue);
    }
    if (firebaseStarted) {
      this.firebaseAnalytics.logEventWithParams("Referrer", referrerMap);
    }
  }

  /**
   * The reporter always gets the screen under "Screen View". GA gets both a user action and a
   * screen hit, while the other two get only the prefixed name, e.g. "ScreenView_MainActivity".
   */
  public void trackScreenView(String className) {
    ReporterHolder.getReporter().setValue("Screen View", className);
    String name = "ScreenView_" + className;
    if (gaStarted) {
      this.googleAnalytics.sendUserAction(name);
      this.googleAnalytics.trackScreen(className);
    }
    if (fbStarted) {
      this.facebookAnalytics.logEvent(name);
    }
    if (firebaseStarted) {
      this.firebaseAnalytics.logEvent(name);
    }
  }

  /**
   * Only Facebook needs activation, and any Throwable it raises is logged as a warning, not
   * rethrown.
   */
  public void activateApp(Context context) {
    try {
      if (fbStarted) this.facebookAnalytics.activateApp(context);
    } catch (Throwable t) {
      Logger2.logWarning("Analytics", "Analitics exception: " + t);
    }
  }

  /**
   * The screen name is the simple name of the context's runtime class. Failures in tracking are
   * printed and logged, not rethrown.
   */
  public void trackActivity(Context context) {
    try {
      trackScreenView(context.getClass().getSimpleName());
      if (fbStarted) this.facebookAnalytics.trackActivity(context);
    } catch (Throwable t) {
      t.printStackTrace();
      Logger2.logWarning("Analytics", "Analytics exception: " + t);
    }
  }

  // Other names the callers use for the tracking calls above.

  public void logEvent(String name, String... params) {
    logEvent(EventType.USER_EVENT, name, params);
  }

  /**
   * With no parameters the event goes through trackEvent; otherwise it goes through
   * trackEventWithParams. Both logEvent overloads share this rule, with USER_EVENT as the default
   * type.
   */
  public void logEvent(EventType eventType, String name, String... params) {
    if (params.length == 0) {
      trackEvent(eventType, name);
    } else {
      trackEventWithParams(eventType, name, params);
    }
  }

  public void logEventWithParams(String name, String... params) {
    trackUserEventWithParams(name, params);
  }

  public void logEventWithParams(EventType eventType, String name, String... params) {
    trackEventWithParams(eventType, name, params);
  }

  public void logEventWithLabel(String name, String label) {
    trackUserEventWithParams(name, label);
  }

  public void logEventWithLabel(EventType eventType, String name, String label) {
    trackEventWithParams(eventType, name, label);
  }

  /**
   * The same as trackUserFlag: the boolean is sent as its text.
   */
  public void logResult(String name, boolean value) {
    trackUserFlag(name, value);
  }

  public void activityStart(Context activity) {
    trackActivity(activity);
  }

  public void activityStarted(Context activity) {
    trackActivity(activity);
  }

  public void onActivityStart(Context activity) {
    trackActivity(activity);
  }

  public void startTracking(Context activity) {
    trackActivity(activity);
  }

  /**
   * Screens are tracked when they start; none of the backends needs the stop.
   */
  public void activityStop(Context activity) {
  }

  public void activityStopped(Context activity) {
  }

  public void onActivityStop(Context activity) {
  }

  public void stopTracking(Context activity) {
  }
}
