/*
 * Decides which ad types may show and when a full-screen ad is due. prepareAds refreshes the
 * banner switch from the rating flag and screen orientation, then creates the banner manager. The
 * nested tracker keeps process-wide static state: the time of the last interstitial and the number
 * of plays since then. incrementPlayCount feeds the player check, and recordShown restarts both
 * the interval and the play count after each ad.
 */
package com.ixneren.slideshow;

import app.slideshow.effects.OverlayEffect;
import app.util.AdTypeSwitches;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsHolder;

public abstract class AdHelper {

    /**
     * Sets the banner switch for the current orientation before the manager is created.
     */
    public static BannerManager prepareAds(Activity activity) {
        updateBannerVisibility(activity);
        return BannerManager.create(activity);
    }

    static void updateBannerVisibility(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Once the rating prompt has been shown, every ad type is switched off and orientation is
        // not checked.
        if (prefs.isRatingShown()) {
            AdTypeSwitches.disableAll();
        } else {
            Resources r = context.getResources();
            if (r != null && r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !OverlayEffect.isOverlayShown()) {
                // in landscape, hide banners unless an overlay is shown
                AdTypeSwitches.setTypeEnabled(AdTypeSwitches.AdType.BANNER, false);
            } else {
                AdTypeSwitches.setTypeEnabled(AdTypeSwitches.AdType.BANNER, true);
            }
        }
    }

    static abstract class InterstitialTracker {

        private static long lastShownTime;
        private static int playCount;

        enum InterstitialTrigger implements Proguard.Keep {
            PLAYER, POST_SHARE, BACK_NAVIGATION
        }

        public static boolean shouldShow(Context context, InterstitialTrigger trigger) {
            AppPreferences prefs = AppPreferences.getInstance(context);
            long minAdIntervalMillis = prefs.getMinSecondsBetweenFullScreenAds() * 1000;
            // While lastShownTime is still 0, the elapsed time is the whole clock value, so the
            // first ad in a process passes the interval check.
            long millisSinceLastAd = System.currentTimeMillis() - getLastShownTime();
            boolean enoughTimeBetweenAds = millisSinceLastAd >= minAdIntervalMillis;

            boolean shouldShow = false;
            if (trigger == InterstitialTrigger.PLAYER) {
                int minMoviePlayBetweenAds = prefs.getMinMoviePlaysBetweenFullScreenAds();

                // The player trigger needs both conditions. For example, with a minimum of 3 plays
                // and playCount 2, no ad shows even after the interval; the other triggers need
                // only the interval.
                boolean enoughTimesPlayed = playCount >= minMoviePlayBetweenAds;
                shouldShow = enoughTimeBetweenAds && enoughTimesPlayed;
            } else {
                shouldShow = enoughTimeBetweenAds;
            }

            return shouldShow;
        }

        public static void recordShown(InterstitialTrigger trigger) {
            lastShownTime = System.currentTimeMillis();
            playCount = 0; // Reset count of videos played since last ad
            AnalyticsHolder.getInstance().logEvent("interstitialShown", trigger.name());
        }

        public static long getLastShownTime() {
            return lastShownTime;
        }

        public static void incrementPlayCount() {
            playCount++;
        }
    }

}
