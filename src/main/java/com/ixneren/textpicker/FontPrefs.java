/*
 * Holds a single process-wide copy of two stored values: the set of downloaded font names and the
 * last selected font name. Both are read once when the instance is built and live only in memory
 * until save or saveAsync writes them back. save holds the instance lock, as does addFont.
 * saveAsync runs save on a new thread with the application context.
 */
package com.ixneren.textpicker;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import app.prefs.Preferences;
import app.prefs.PreferencesProvider;

public class FontPrefs {
  private String selectedFont;
  private Set downloadedFonts;

  private static FontPrefs instance;
  private FontPrefs(Context context) {
    Preferences prefs = PreferencesProvider.get(context);
    downloadedFonts = prefs.getStringSet("com.ixneren.textpicker.dfn", new HashSet());
    selectedFont = prefs.getString("com.ixneren.textpicker.lss", null);
  }

  public synchronized static FontPrefs getInstance(Context context) {
    if (instance == null) {
      // Only the application context is kept, so the long-lived instance holds no activity.
      instance = new FontPrefs(context.getApplicationContext());
    }

    return instance;

  }

  /**
   * Changes the in-memory set only; nothing is stored until save runs.
   */
  public synchronized void addFont(String fontName) {
    downloadedFonts.add(fontName);
  }

  Set getFonts() {
    return downloadedFonts;
  }

  String getSelectedFont() {
    return selectedFont;
  }

  /**
   * Writes both keys that the constructor reads, then commits them in one step.
   */
  public synchronized void save(Context appContext) {
    Preferences prefs = PreferencesProvider.get(appContext);
    prefs.putStringSet("com.ixneren.textpicker.dfn", downloadedFonts);
    prefs.putString("com.ixneren.textpicker.lss", selectedFont);
    prefs.commit();
  }

  public void saveAsync(Context context) {
    final Context appContext = context.getApplicationContext();
    Thread t = new Thread() {
      @Override
      public void run() {
      save(appContext);
      }
    };
    t.start();
  }

  void setSelectedFont(String fontName) {
    selectedFont = fontName;
  }

}
