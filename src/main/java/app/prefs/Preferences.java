package app.prefs;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed view of the app's default shared preferences. Writes collect in an editor until commit.
 * Lists are stored joined with '|' (so their items must not contain it); maps of string to long
 * are stored as "key=value" items the same way.
 */
public class Preferences {
  private static final String SEPARATOR = "|";

  private final SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  Preferences(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  private synchronized SharedPreferences.Editor edit() {
    if (editor == null) {
      editor = prefs.edit();
    }
    return editor;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    edit().putBoolean(key, value);
  }

  public String getString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  public void putString(String key, String value) {
    edit().putString(key, value);
  }

  public long getLong(String key, long defaultValue) {
    return prefs.getLong(key, defaultValue);
  }

  public void putLong(String key, long value) {
    edit().putLong(key, value);
  }

  /**
   * A copy of the stored set, or defaultValue.
   */
  public Set<String> getStringSet(String key, Set<String> defaultValue) {
    Set<String> set = prefs.getStringSet(key, null);
    return set == null ? defaultValue : new HashSet<>(set);
  }

  public void putStringSet(String key, Set<String> value) {
    edit().putStringSet(key, new HashSet<>(value));
  }

  public List<String> getStringList(String key, List<String> defaultValue) {
    String joined = prefs.getString(key, null);
    if (joined == null) {
      return defaultValue;
    }
    if (joined.isEmpty()) {
      return new ArrayList<>();
    }
    return new ArrayList<>(Arrays.asList(joined.split("\\" + SEPARATOR, -1)));
  }

  public void putStringList(String key, List<String> value) {
    edit().putString(key, String.join(SEPARATOR, value));
  }

  public Map<String, Long> getMap(String key, Map<String, Long> defaultValue) {
    List<String> items = getStringList(key, null);
    if (items == null) {
      return defaultValue;
    }
    Map<String, Long> map = new HashMap<>();
    for (String item : items) {
      int eq = item.lastIndexOf('=');
      if (eq > 0) {
        try {
          map.put(item.substring(0, eq), Long.parseLong(item.substring(eq + 1)));
        } catch (NumberFormatException ignored) {
          // a damaged entry is dropped
        }
      }
    }
    return map;
  }

  public void putMap(String key, Map<String, Long> value) {
    List<String> items = new ArrayList<>(value.size());
    for (Map.Entry<String, Long> e : value.entrySet()) {
      items.add(e.getKey() + "=" + e.getValue());
    }
    putStringList(key, items);
  }

  /**
   * Writes the collected changes; true when they were stored.
   */
  public synchronized boolean commit() {
    if (editor == null) {
      return true;
    }
    boolean ok = editor.commit();
    editor = null;
    return ok;
  }
}
