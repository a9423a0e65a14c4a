package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The colour picker's palette of recent colours, kept in preferences. getColors returns the live
 * array (0 marks an empty slot); change it in place and call save.
 */
public class ColorPalettePrefs {
  private static final String PREFS = "colorPalette";
  private static final String KEY = "colors";
  /** Slots in the palette; the picker fills empty ones from its nine presets. */
  private static final int SIZE = 9;

  private static ColorPalettePrefs instance;

  private final SharedPreferences prefs;
  private final int[] colors = new int[SIZE];

  private ColorPalettePrefs(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String saved = prefs.getString(KEY, "");
    String[] parts = saved.isEmpty() ? new String[0] : saved.split(",");
    for (int i = 0; i < parts.length && i < SIZE; i++) {
      try {
        colors[i] = (int) Long.parseLong(parts[i]);
      } catch (NumberFormatException e) {
        colors[i] = 0;
      }
    }
  }

  public static synchronized ColorPalettePrefs get(Context context) {
    if (instance == null) {
      instance = new ColorPalettePrefs(context);
    }
    return instance;
  }

  public int[] getColors() {
    return colors;
  }

  public void save() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < colors.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(colors[i]);
    }
    prefs.edit().putString(KEY, sb.toString()).apply();
  }
}
