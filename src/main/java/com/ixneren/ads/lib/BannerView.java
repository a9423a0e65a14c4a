/*
 * Wraps a Google Mobile Ads AdView of size LARGE_BANNER in a FrameLayout. When created in code, it
 * gets its ad unit id directly and loads only when loadAd is called. When inflated from XML, it
 * reads the adUnitId attribute and starts loading at once, while the layout editor shows a red
 * placeholder instead. The AdView is attached as a child only after a successful load and only if
 * destroy has not been called; pause, resume and destroy pass straight through to it.
 */
package com.ixneren.ads.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AdTypeSwitches;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.HttpUtils;

public class BannerView extends FrameLayout implements Proguard.KeepMethods {
    private static final String TAG = BannerView.class.getSimpleName();
    private String adUnitId;
    private AdView adView;
    private boolean destroyed;

    /**
     * Does not load; the caller must call loadAd with an Activity.
     */
    public BannerView(Context context, String adUnitId) {
        super(context);
        init(context, adUnitId);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFromXmlAttributes(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFromXmlAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadFromXmlAttributes(context, attrs);
    }

    private void addBannerPlaceholderView() {
        TextView textView = new TextView(getContext());
        textView.setBackgroundColor(Color.RED);
        textView.setTextColor(Color.WHITE);
        textView.setText("Banner goes here");
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(textView);
    }

    /**
     * Creates the AdView that loadAd, pause, resume and destroy all use; a constructor path that
     * skips this call leaves adView null.
     */
    private void init(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        this.adView = new AdView(context);
        this.adView.setAdSize(AdSize.LARGE_BANNER);
        this.adView.setAdUnitId(adUnitId);
    }

    private void loadFromXmlAttributes(Context context, AttributeSet attrs) {
        // In edit mode, only the placeholder is shown and no AdView is created.
        if (isInEditMode()) {
            addBannerPlaceholderView();
            return;
        }

        if (attrs == null) {
            return;
        }
        String namespace = "http://schemas.android.com/apk/lib/com.publisheriq";
        // The attribute is read from a fixed custom namespace; if it is absent, the ad unit id is
        // null.
        String adUnitId = attrs.getAttributeValue(namespace, "adUnitId");

        init(context, adUnitId);

        // The cast requires the view's context to be an Activity; otherwise it throws
        // ClassCastException.
        loadAd((Activity) getContext());
    }

    private void notifyFailure(String errorMessage) {
    }

    public void destroy() {
        // onAdLoaded checks destroyed, so a load that completes after this point is not attached.
        destroyed = true;
        this.adView.destroy();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(Activity activity) {
        // Returns silently, without setting a listener, when banners are switched off or the
        // network is unavailable.
        if (!AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.BANNER)) {
            return;
        }

        if (!HttpUtils.isNetworkAvailable(activity)) {
            return;
        }

        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Each call installs a new listener on the same AdView.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    Logger2.warn(TAG, "Failed to load banner: " + error.getMessage());
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdLoaded() {
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    if (responseInfo != null) {
                        responseInfo.getMediationAdapterClassName();
                    }
                    try {
                        if (destroyed) {
                            return;
                        }

                        // Later loads may reach this point with the AdView already attached; the
                        // parent check stops addView from adding it a second time, which Android
                        // rejects.
                        if (adView.getParent() == null) {
                            adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                            addView(adView);
                        }
                    } catch (Throwable t) {
                        Logger2.error(TAG, "error: ", t);
                        ReporterHolder.getReporter().report(t);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });

            adView.loadAd(adRequest);
        } catch (Throwable t) {
            // Failures while building or starting the request are logged and reported, not thrown
            // to the caller.
            Logger2.error(TAG, "Error loading banner: ", t);
            ReporterHolder.getReporter().report(t);
            notifyFailure(t.getMessage());
        }
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }
}
