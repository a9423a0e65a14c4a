package com.ixneren.common.android;

import android.content.Context;

import app.util.BitmapCallback;

/**
 * Provider for support tag.
 */
public abstract class SupportTagProvider {

  private static final String TAG = "y";
  private static String cachedTag = null;

  private static String computeTag(Context context) {
    // Computed once per process; later calls return the cached value whatever context is passed.
    if (cachedTag != null) {
      return cachedTag;
    }
    String deviceId = AppInfo.getSerial(context);
    // The serial is preferred; the installation id is used only when no serial is available.
    if (deviceId == null) {
      Logger2.warn(TAG, "no serial either - using installation one");
      deviceId = Installation.getId(context);
    }

    new StringBuilder().append("calculated: ").append(deviceId);
    cachedTag = deviceId;

    return deviceId;
  }

  /**
   * @return A device specific support tag for attaching to support reports.
   */
  public static String getTag(Context context) {
    return computeTag(context);
  }

  public static String getSupportId(Context context) {
    return computeTag(context);
  }

  public static String getDeviceId(Context context) {
    return computeTag(context);
  }

  /**
   * Provides a suitable support tag to the given callback.
   * @param context The context.
   * @param callback The callback to provide a tag to.
   */
  public static void provideTag(Context context, BitmapCallback callback) {
    callback.onResult(computeTag(context));
  }

}
