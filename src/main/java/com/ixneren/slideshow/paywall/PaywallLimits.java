/*
 * Answers whether a project's item count, length or export quality fits the free limits. Whenever
 * AppPreferences.shouldShowAds() is true, every check passes and both limits are
 * Integer.MAX_VALUE.
 */
package com.ixneren.slideshow.paywall;

import com.ixneren.slideshow.VideoQuality;

import android.content.Context;

import com.ixneren.slideshow.AppPreferences;

public abstract class PaywallLimits {
  public static int getMaxFreeCount(Context context) {
    return AppPreferences.getInstance(context).shouldShowAds() ? Integer.MAX_VALUE : PayWallConstants.fadeDuration;
  }

  public static int getMaxFreeDurationMs(Context context) {
    // slideTimeout is read as seconds and converted to milliseconds, e.g. 30 gives 30000.
    return AppPreferences.getInstance(context).shouldShowAds() ? Integer.MAX_VALUE : PayWallConstants.slideTimeout * 1000;
  }

  public static boolean isWithinFreeCount(Context context, int count) {
    if (AppPreferences.getInstance(context).shouldShowAds()) {
      return true;
    }
    // Strict comparison: with a limit of 10, counts 0 to 9 pass and 10 fails.
    return (count < getMaxFreeCount(context));
  }

  public static boolean isWithinFreeDuration(Context context, long durationMs) {
    if (AppPreferences.getInstance(context).shouldShowAds()) {
      return true;
    }
    // Inclusive, unlike the count check: a duration exactly equal to the limit passes.
    return (PayWallConstants.slideTimeout * 1000L >= durationMs);
  }

  public static boolean allowsQuality(Context context, VideoQuality quality) {
    // Only HIGH_QUALITY is gated; every other quality is allowed regardless of preferences.
    return quality != VideoQuality.HIGH_QUALITY ||
        AppPreferences.getInstance(context).shouldShowAds();
  }
}
