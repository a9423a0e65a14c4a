package com.ixneren.common.android;

import android.graphics.Color;
import android.view.Window;

/**
 * Window set-up for screens that draw behind the system bars.
 */
public abstract class WindowHelper {

  /** Makes the status and navigation bars transparent. */
  public static void setupSystemBars(Window window) {
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
  }
}
