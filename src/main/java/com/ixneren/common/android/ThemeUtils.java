package com.ixneren.common.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme colours and small colour arithmetic.
 */
public abstract class ThemeUtils {

  private static int getThemeAttrColor(Context context, int attr, int fallback) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }

  /**
   * The theme's colorAccent.
   */
  public static int getAccentColor(Context context) {
    return getThemeAttrColor(context, android.R.attr.colorAccent, 0xff009688);
  }

  /**
   * The theme's colorPrimary.
   */
  public static int getThemeColor(Context context) {
    return getThemeAttrColor(context, android.R.attr.colorPrimary, 0xff3f51b5);
  }

  /**
   * Notifications are tinted with the theme's primary colour, when the theme has one.
   */
  public static boolean hasNotificationColor(Context context) {
    TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
    try {
      return a.hasValue(0);
    } finally {
      a.recycle();
    }
  }

  public static int getNotificationColor(Context context) {
    return getThemeColor(context);
  }

  /**
   * The colour with its alpha replaced by the low byte of alpha.
   */
  public static int withAlpha(int color, int alpha) {
    return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
  }

  /**
   * overlay drawn over base (source-over); the result keeps base's alpha.
   */
  public static int blend(int base, int overlay) {
    float a = Color.alpha(overlay) / 255f;
    int r = Math.round(Color.red(base) * (1 - a) + Color.red(overlay) * a);
    int g = Math.round(Color.green(base) * (1 - a) + Color.green(overlay) * a);
    int b = Math.round(Color.blue(base) * (1 - a) + Color.blue(overlay) * a);
    return Color.argb(Color.alpha(base), r, g, b);
  }

  public static int blendColors(int base, int overlay) {
    return blend(base, overlay);
  }

  /**
   * Perceived brightness 0..255 (ITU-R 601 weights).
   */
  public static int getBrightness(int color) {
    return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
  }

  /**
   * Relative luminance 0..255 (ITU-R 709 weights).
   */
  public static int getLuminance(int color) {
    return Math.round(0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color));
  }

  /**
   * Opaque grey of the colour's brightness.
   */
  public static int toGrayscale(int color) {
    int v = getBrightness(color);
    return Color.argb(Color.alpha(color), v, v, v);
  }

  /**
   * Black on light colours, white on dark ones.
   */
  public static int contrastColor(int color) {
    return getBrightness(color) < 128 ? Color.WHITE : Color.BLACK;
  }

  /**
   * A darker shade of the colour for a pressed state.
   */
  public static int getPressedColor(int color) {
    return blend(color, 0x40000000);
  }
}
