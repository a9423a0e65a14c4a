/*
 * Wraps a Google Mobile Ads InterstitialAd for one Activity and ad unit id. loadAd checks the
 * interstitial switch and the network, then posts the load to the main thread. On success, the ad
 * and the loaded flag are stored and the optional listener is told; on failure, both are cleared.
 * show displays the stored ad and clears the flag, and when reloadAfterShow is set, dismissing the
 * ad starts a new load.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.HttpUtils;
import app.util.AdTypeSwitches;

import java.util.concurrent.atomic.AtomicBoolean;

public class Interstitial implements Proguard.KeepMethods {

    private static final String TAG = Interstitial.class.getSimpleName();
    /**
     * True from a successful load until show succeeds or a later load fails; isReady and show read
     * it.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);

    private InterstitialAdLoadCallback listener;
    private InterstitialAd ad;
    private String adUnitId;
    private Activity activity;
    /**
     * Bound to the main looper, so loads start on the UI thread whichever thread calls loadAd.
     */
    private Handler handler;
    private boolean reloadAfterShow = false;

    public Interstitial(final Activity activity, String adUnitId) {
        try {
            this.activity = activity;
            this.handler = new Handler(Looper.getMainLooper());
            this.adUnitId = adUnitId;
        } catch (Throwable t) {
            Logger2.error(TAG, "error: ", t);
            ReporterHolder.getReporter().report(t);
        }
    }

    public void destroy() {
    }

    public boolean isReady() {
        return loaded.get();
    }

    /**
     * The switch and network checks run on the calling thread; only the load itself is posted.
     */
    public void loadAd() {
        if (!AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.INTERSTITIAL)) {
            return;
        }

        if (!HttpUtils.isNetworkAvailable(activity)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // loaded becomes true only in onAdLoaded, so a call made while an earlier load is
                // still pending is not stopped here.
                if (loaded.get()) {
                    Logger2.info(TAG, "Already loaded, not-reloading");
                    return;
                }

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.getResponseInfo().getMediationAdapterClassName();
                        try {
                            loaded.set(true);
                            ad = interstitialAd;
                            // The listener field is read when the callback fires, so a listener
                            // set after loadAd still receives it.
                            if (listener != null) {
                                listener.onAdLoaded(ad);
                            }
                        } catch (Throwable t) {
                            Logger2.error(TAG, "error: ", t);
                            ReporterHolder.getReporter().report(t);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError err) {
                        Logger2.info(TAG, "Failed loading ad: " + err.getMessage());
                        try {
                            loaded.set(false);
                            ad = null;
                            if (listener != null) {
                                listener.onAdFailedToLoad(err);
                            }
                        } catch (Throwable t) {
                            Logger2.error(TAG, "error: ", t);
                            ReporterHolder.getReporter().report(t);
                        }
                    }
                });
            }
        });
    }

    /**
     * The listener receives the same success and failure callbacks after the internal state has
     * been updated.
     */
    public void setListener(InterstitialAdLoadCallback listener) {
        this.listener = listener;
    }

    public void setReloadAfterShow(boolean reloadAfterShow) {
        this.reloadAfterShow = reloadAfterShow;
    }

    /**
     * Returns false when nothing is loaded or showing throws, and true once ad.show has returned.
     */
    public boolean show() {
        if (!loaded.get()) {
            Logger2.info(TAG, "Not loaded, not showing");
            return false;
        }

        try {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    try {
                        // Reloading goes through loadAd, so the switch and network checks apply
                        // again.
                        if (reloadAfterShow) {
                            loadAd();
                        }
                    } catch (Throwable t) {
                        Logger2.error(TAG, "error: ", t);
                        ReporterHolder.getReporter().report(t);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });

            ad.show(activity);
            // The flag is cleared right after showing, so a second show returns false until a new
            // load succeeds.
            loaded.set(false);
            return true;
        } catch (Throwable t) {
            Logger2.error(TAG, "error: ", t);
            ReporterHolder.getReporter().report(t);
        }
        return false;
    }
}
