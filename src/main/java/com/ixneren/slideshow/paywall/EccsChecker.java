/*
 * Reads the device's support tag and enables the in-app interstitial preference only when that tag
 * appears in the remote-config string under smEccs, saving preferences at once. getEccsDefaults
 * supplies that key with its default as a flat key/value array for remote-config setup.
 */
package com.ixneren.slideshow.paywall;

import android.content.Context;

import com.ixneren.common.android.SupportTagProvider;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.RemoteConfigSource;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.slideshow.AppPreferences;

public abstract class EccsChecker {
  public static String[] getEccsDefaults() {
    return new String[]{
        "smEccs", ""
    };
  }

  /**
   * Updates the ECCS eligibility flag in the preferences.
   *
   * @return true if ECCS id was retrieved.
   */
  public static boolean updateEccsFlag(Context context) {
    try {
      String eccsId = SupportTagProvider.getTag(context);
      if (eccsId == null) {
        return false;
      }

      RemoteConfigSource remoteConfig = RemoteConfig.getInstance();
      String eccsEligible = remoteConfig.getString("smEccs");
      // A substring test, so a tag that is only part of a longer listed entry also counts as
      // eligible.
      boolean isEligible = eccsEligible.contains(eccsId);

      AppPreferences appPrefs = AppPreferences.getInstance(context);
      appPrefs.setInAppInterstitialEnabled(isEligible);
      appPrefs.save();
      return true;
    } catch (Throwable t) {
      ReporterHolder.getReporter().reportException(t);
      return false;
    }
  }
}
