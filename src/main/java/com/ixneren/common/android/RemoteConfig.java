package com.ixneren.common.android;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

/**
 * Process-wide holder of the remote config. AppInitializer.initialize installs a
 * RemoteConfigProvider with the app's defaults; until then every key reads as empty (false, 0,
 * "", empty set) and refresh does nothing.
 */
public abstract class RemoteConfig {

  private static final RemoteConfigSource EMPTY = new RemoteConfigSource() {
    @Override
    public boolean getBoolean(String key) {
      return false;
    }

    @Override
    public long getLong(String key) {
      return 0;
    }

    @Override
    public int getInt(String key) {
      return 0;
    }

    @Override
    public String getString(String key) {
      return "";
    }

    @Override
    public Set getStringSet(String key) {
      return Collections.emptySet();
    }

    @Override
    public float getFloat(String key) {
      return 0;
    }

    @Override
    public void refresh(Context context, boolean active, boolean enabled) {
      Logger2.warn("RemoteConfig", "refresh before initialize");
    }
  };

  private static volatile RemoteConfigSource provider = EMPTY;

  public static RemoteConfigSource getInstance() {
    return provider;
  }

  public static RemoteConfigSource get() {
    return provider;
  }

  public static RemoteConfigSource getProvider() {
    return provider;
  }

  public static void setProvider(RemoteConfigSource source) {
    provider = source;
  }
}
