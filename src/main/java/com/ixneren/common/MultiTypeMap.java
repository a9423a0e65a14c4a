/*
 * Stores typed values as strings in a HashMap and parses them back when read. The put methods
 * write numbers and booleans with String.valueOf and arrays as JSON array text. The get methods
 * parse that text and return the default, or null for arrays, when a value is missing or
 * unreadable. Putting a null array removes the key, so a later get returns null.
 */
package com.ixneren.common;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;

/**
 * Attributes of a content item: every value is kept as a string (in JSON, an object of strings),
 * numbers and booleans in their text form and arrays as JSON array text such as "[1,2]". The typed
 * getters parse the text; a missing or unreadable value gives the default (null for arrays).
 */
public class MultiTypeMap extends HashMap<String, String> {

  public String getString(String key) {
    return get(key);
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public int getInt(String key, int defaultValue) {
    try {
      // A stored null fails at trim, and text such as "1.5" fails at parseInt; both are caught and
      // give the default.
      return containsKey(key) ? Integer.parseInt(get(key).trim()) : defaultValue;
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public void putInt(String key, int value) {
    put(key, String.valueOf(value));
  }

  public float getFloat(String key, float defaultValue) {
    try {
      // Float.parseFloat also accepts forms such as "1e3" and "NaN"; any other text, or a stored
      // null, gives the default.
      return containsKey(key) ? Float.parseFloat(get(key).trim()) : defaultValue;
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key);
    value = value != null ? value.trim() : null;
    // Only true or false, in any letter case, count; "1" or "yes" give the default rather than
    // false.
    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
      return Boolean.parseBoolean(value);
    }
    return defaultValue;
  }

  public void putBoolean(String key, boolean value) {
    put(key, String.valueOf(value));
  }

  private JSONArray getArray(String key) {
    String value = get(key);
    if (value == null) {
      return null;
    }
    try {
      // Text that is not a JSON array, such as a plain number, makes getArray return null.
      return new JSONArray(value);
    } catch (JSONException e) {
      return null;
    }
  }

  public int[] getIntArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    int[] result = new int[array.length()];
    for (int i = 0; i < result.length; i++) {
      // optInt turns elements that are not numbers into 0 and truncates decimals, e.g. [1,"x",2.7]
      // reads as 1, 0, 2.
      result[i] = array.optInt(i);
    }
    return result;
  }

  public void putIntArray(String key, int[] values) {
    if (values == null) {
      // Removing the key makes a later getIntArray return null, matching what was put.
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (int value : values) {
      array.put(value);
    }
    put(key, array.toString());
  }

  public float[] getFloatArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    float[] result = new float[array.length()];
    for (int i = 0; i < result.length; i++) {
      // optDouble gives NaN for unreadable elements, so they come back as Float.NaN.
      result[i] = (float) array.optDouble(i);
    }
    return result;
  }

  public void putFloatArray(String key, float[] values) {
    if (values == null) {
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (float value : values) {
      try {
        // JSONArray rejects NaN and infinite values; the error is rethrown as
        // IllegalArgumentException naming the key and the value.
        array.put((double) value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(key + ": " + value, e);
      }
    }
    put(key, array.toString());
  }

  public String[] getStringArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    String[] result = new String[array.length()];
    for (int i = 0; i < result.length; i++) {
      // Non-string elements come back in text form, e.g. 5 as "5".
      result[i] = array.optString(i);
    }
    return result;
  }

  public void putStringArray(String key, String[] values) {
    if (values == null) {
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (String value : values) {
      array.put(value);
    }
    put(key, array.toString());
  }
}
