/*
 * Static helpers that run a trial clock on AppPreferences: startTrial stores the current time as
 * the sale start, and isTrialActive and the day counters read it back. endTrialIfExpired sets the
 * free-trial-promo-shown flag once more than TRIAL_DAYS whole days have passed, which ends the
 * active state. canShowPaywall adds PurchaseManager checks and allows the paywall only while no
 * start time and no flag are stored.
 */
package com.ixneren.slideshow.paywall;

import android.content.Context;

import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.slideshow.AppPreferences;

import java.util.concurrent.TimeUnit;

import trial.TrialTracker;

public abstract class PaywallTrialUtils {
    private static final int TRIAL_DAYS = 7;

    public static boolean canShowPaywall(Context context) {
        IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(context);

        if (currentApp == IxnerenAppInfo.COLLAGE_MAKER) {
            return false;
        }

        PurchaseManager purchaseManager = PurchaseManager.getInstance();
        purchaseManager.waitForSetup();

        final AppPreferences prefs = AppPreferences.getInstance(context);
        // A stored start time of 0 means no trial has been started.
        return PurchaseManager.isVideoExportEnabled()
                && !purchaseManager.isPayingUser()
                && !prefs.isFreeTrialPromoShown()
                && prefs.getSaleStartTimeMs() == 0;
    }

    public static void startTrial(Context context) {
        TrialTracker.getInstance().onTrialStarted();
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setSaleStartTimeMs(System.currentTimeMillis());
        prefs.saveAsync();
    }

    /**
     * returns true if the user is in trial now
     */
    public static boolean isTrialActive(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        return prefs.getSaleStartTimeMs() > 0 && !prefs.isFreeTrialPromoShown();
    }

    public static int getDaysSinceTrialStart(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        long saleStartTime = prefs.getSaleStartTimeMs();
        // toDays truncates, so 2.9 elapsed days count as 2.
        long daysSinceSaleTime = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - saleStartTime);
        return (int) daysSinceSaleTime;
    }

    public static int getRemainingTrialDays(Context context) {
        isTrialActive(context);
        // Example: 3 days after the start this gives 7 - 3 = 4, and the result turns negative
        // after day 7.
        return TRIAL_DAYS - getDaysSinceTrialStart(context);
    }

    static void endTrialIfExpired(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (isTrialActive(context)) {
            // Strict test: on day 7 the trial stays active with 0 days left, and it ends from day
            // 8.
            if (getDaysSinceTrialStart(context) > TRIAL_DAYS) {
                prefs.markFreeTrialPromoShown();
                prefs.saveAsync();
            }
        }
    }

    public static boolean isSubscribed(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        return prefs.isFreeTrialPromoShown();
    }
}
