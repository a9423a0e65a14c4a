/*
 * Converts between dp, sp and pixels using the context's display metrics.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts between density-independent units and pixels with the context's display metrics.
 */
public abstract class DensityUtils {

  public static float dpToPx(Context context, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        context.getResources().getDisplayMetrics());
  }

  /**
   * Same as dpToPx under another name, as is dpToPixels.
   */
  public static float dipToPx(Context context, float dp) {
    return dpToPx(context, dp);
  }

  public static float dpToPixels(Context context, float dp) {
    return dpToPx(context, dp);
  }

  /**
   * Unlike dp, sp also follows the user's font size setting.
   */
  public static float spToPx(Context context, float sp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
        context.getResources().getDisplayMetrics());
  }

  public static float pxToDp(Context context, float px) {
    // Inverse of dpToPx: at density 3, 90 px gives 30 dp.
    return px / context.getResources().getDisplayMetrics().density;
  }
}
