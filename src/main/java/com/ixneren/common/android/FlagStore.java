/*
 * Keeps named boolean flags in memory in one eagerly created shared instance; nothing is
 * persisted, and a flag that was never set, or was set to null, reads as the caller's default.
 */
package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple store of "flag" values.
 */
public class FlagStore {
  private static FlagStore instance = new FlagStore();

  private Map<String, Boolean> flags;

  private FlagStore() {
    flags = new HashMap<String, Boolean>();
  }

  public static FlagStore getInstance() {
    return instance;
  }

  public boolean getFlag(String flagName, boolean defaultValue) {
    Boolean flagValue = flags.get(flagName);
    if (flagValue == null) {
      return defaultValue;
    }

    return flagValue.booleanValue();
  }

  public void setFlag(String flagName, Boolean value) {
    flags.put(flagName, value);
  }
}
