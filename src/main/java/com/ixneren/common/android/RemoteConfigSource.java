package com.ixneren.common.android;

import android.content.Context;

import java.util.Set;

/**
 * Remote configuration values by key, with defaults, and a refresh from the config server.
 */
public interface RemoteConfigSource {
  boolean getBoolean(String key);

  long getLong(String key);

  int getInt(String key);

  String getString(String key);

  Set getStringSet(String key);

  float getFloat(String key);

  /**
   * Schedules a fetch of the server values; active and enabled are passed on to the fetch.
   */
  void refresh(Context context, boolean active, boolean enabled);
}
