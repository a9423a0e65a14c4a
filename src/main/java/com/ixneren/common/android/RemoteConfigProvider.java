/*
 * Serves typed config values by reading strings saved in the "remotePrefs" shared preferences,
 * falling back to string defaults loaded by init(). init() must run before any getter, since it
 * opens the preferences and fills the defaults map. Stored values that fail to parse are reported
 * and replaced by the default. refresh() only schedules a background job.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link RemoteConfigSource} implementation backed by shared preferences, falling back to
 * in-memory defaults.
 */
public class RemoteConfigProvider implements RemoteConfigSource  {

  private SharedPreferences prefs;
  private Map defaults = new HashMap();

  private void trackAccess(String key) {
  }

  @Override
  public boolean getBoolean(String key) {
    trackAccess(key);
    String defaultValue = (String) defaults.get(key);
    // A default of "1" counts as true, and anything else goes through parseBoolean. A key without
    // a default throws NullPointerException here.
    boolean def = Boolean.parseBoolean(defaultValue.equals("1") ? "true" : defaultValue);

    String value = prefs.getString(key, null);

    if (value == null) {
      return def;
    }
    try {
      // parseBoolean never throws, so a stored value other than "true", in any case, reads as
      // false and not as the default.
      return Boolean.parseBoolean(value);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse boolean: " + key, e));
      return def;
    }

  }

  @Override
  public long getLong(String key) {
    trackAccess(key);

    String value = prefs.getString(key, null);
    // The default is parsed even when a stored value exists, so every key read this way needs a
    // numeric default.
    long def = Long.parseLong((String) defaults.get(key));

    if (value == null) {
      return def;
    }
    try {
      return Long.parseLong(value);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse long: " + key, e));
      return def;
    }
  }

  @Override
  public int getInt(String key) {
    trackAccess(key);

    String value = prefs.getString(key, null);
    int def = Integer.parseInt((String) defaults.get(key));

    if (value == null) {
      return def;
    }
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse int: " + key, e));
      return def;
    }

  }

  @Override
  public String getString(String key) {
    trackAccess(key);

    // String.valueOf turns a missing default into the text "null".
    String def = String.valueOf(defaults.get(key));

    try {
      return prefs.getString(key, def);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse string: " + key, e));
      return def;
    }
  }

  @Override
  public Set getStringSet(String key) {
    trackAccess(key);
    String def = String.valueOf(defaults.get(key));
    try {
      String value = prefs.getString(key, def);
      // The stored string is parsed by JsonUtils.join; on any failure the default is parsed the
      // same way.
      return JsonUtils.join(value);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse: " + key, e));
      return JsonUtils.join(def);
    }

  }

  @Override
  public float getFloat(String key) {
    trackAccess(key);

    String value = prefs.getString(key, null);
    float def = Float.parseFloat((String) defaults.get(key));

    if (value == null) {
      return def;
    }
    try {
      return Float.parseFloat(value);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(new IllegalStateException("could not parse float: " + key, e));
      return def;
    }
  }

  @Override
  public void refresh(Context context, boolean active, boolean enabled) {
    try {
      final String TAG = "IxnerenRemoteConfigProvider";
      // Unique work under one name with REPLACE means a new refresh replaces a pending one, and
      // the job starts after a 3-second delay.
      WorkManager.getInstance(context)
          .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE,
              new OneTimeWorkRequest.Builder(IxnerenRemoteConfigRefreshJob.class)
                  .setInitialDelay(3, TimeUnit.SECONDS)
                  .setInputData(IxnerenRemoteConfigRefreshJob.createInputData(active, enabled))
                  .build());

    } catch (Exception e) {
      ReporterHolder.getReporter().report(e);
    }

  }


  public void init(Context context, String[]... defaultArray) {
    prefs = context.getSharedPreferences("remotePrefs", 0);

    Map defaultMap = new HashMap();
    for (String[] flatDefaults : defaultArray) {
      // Each array is read as key, value pairs: {"a","1","b","2"} gives a=1 and b=2. An odd length
      // throws ArrayIndexOutOfBoundsException at i+1, and a key repeated in a later array
      // overwrites the earlier value.
      for (int i=0; i<flatDefaults.length; i+=2) {
        defaultMap.put(flatDefaults[i], flatDefaults[i+1]);
      }
    }

    // Replaces the whole map, so a second init() drops the earlier defaults.
    defaults = defaultMap;
  }
}
