package com.ixneren.common.android;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps weak track of views that were shown, by tag, and reports how many of each tag are still
 * alive to the diagnostics reporter (a leak of shown views shows as a growing count).
 */
public class ViewTracker {
  private static final ViewTracker instance = new ViewTracker();

  private final Map<View, String> views = new WeakHashMap<>();

  public static ViewTracker getInstance() {
    return instance;
  }

  public void trackView(View view, String tag) {
    int count = 0;
    synchronized (views) {
      views.put(view, tag);
      for (String t : views.values()) {
        if (tag.equals(t)) {
          count++;
        }
      }
    }
    ReporterHolder.getReporter().setValue("views_" + tag, String.valueOf(count));
  }
}
