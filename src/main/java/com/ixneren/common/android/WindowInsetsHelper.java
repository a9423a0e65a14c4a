package com.ixneren.common.android;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;

/**
 * Keeps a view of an edge-to-edge screen clear of the system bars by padding it with their
 * insets, on top of its own padding: the top and sides always, the bottom too when the view is the
 * screen's root (a direct child of the content frame).
 */
public abstract class WindowInsetsHelper {

  public static void apply(Activity activity, View view) {
    if (view == null) {
      return;
    }
    final int left = view.getPaddingLeft();
    final int top = view.getPaddingTop();
    final int right = view.getPaddingRight();
    final int bottom = view.getPaddingBottom();
    view.setOnApplyWindowInsetsListener((v, insets) -> {
      int l;
      int t;
      int r;
      int b;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        l = bars.left;
        t = bars.top;
        r = bars.right;
        b = bars.bottom;
      } else {
        l = insets.getSystemWindowInsetLeft();
        t = insets.getSystemWindowInsetTop();
        r = insets.getSystemWindowInsetRight();
        b = insets.getSystemWindowInsetBottom();
      }
      ViewParent parent = v.getParent();
      boolean root = parent instanceof View && ((View) parent).getId() == android.R.id.content;
      v.setPadding(left + l, top + t, right + r, bottom + (root ? b : 0));
      return insets;
    });
    view.requestApplyInsets();
  }

  public static void applyInsets(Activity activity, View view) {
    apply(activity, view);
  }
}
