/*
 * Wraps the Google Mobile Ads AdLoader for a single native ad. create() looks up an ad unit id in
 * the static table keyed by "<package>:<placement>" and builds the loader. The loader's callbacks
 * set nativeAd and the loaded flag, then forward to the caller's AdListener. loadAd sends a
 * request only while the native ad type is switched on and no ad is loaded. Every getter returns
 * null until an ad has arrived.
 */
package com.ixneren.ads.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd.Image;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import app.util.AdTypeSwitches;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeAd implements Proguard.KeepMethods {
    private static final String logTag = "NativeAd";
    /**
     * Keys are "<package>:<placement>", for example "com.ixneren.slideshow:downloadpacks". Filled
     * once by the static block below.
     */
    private static Map adUnitIds = new HashMap<>();
    private Handler mainHandler;
    /**
     * Set to true by the load callback and to false by the failure callback. While true, loadAd
     * sends no new request, so an instance keeps its first ad until a load fails.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Read when a callback fires, not when the request is made. A listener set after the ad
     * arrived misses onAdLoaded, so check isReady.
     */
    private AdListener listener;
    private Context appContext;
    private AdLoader adLoader;

    // Ad unit ids per app package and placement
    static {
        // Package "com.ixneren.facechanger" has three placements. Each of the other packages has
        // only "downloadpacks".
        registerAdUnit("com.ixneren.facechanger", "doclist", "ca-app-pub-0000000000000000/0000000001");
        registerAdUnit("com.ixneren.facechanger", "mainfeed", "ca-app-pub-0000000000000000/0000000002");
        registerAdUnit("com.ixneren.facechanger", "downloadpacks", "ca-app-pub-0000000000000000/0000000003");
        registerAdUnit("com.ixneren.slideshow", "downloadpacks", "ca-app-pub-0000000000000000/0000000004");
        registerAdUnit("com.ixneren.prinetro", "downloadpacks", "ca-app-pub-0000000000000000/0000000005");
        registerAdUnit("com.ixneren.faceeditor", "downloadpacks", "ca-app-pub-0000000000000000/0000000006");
    }

    private NativeAd(Context context, String adUnitId) {
        // A failure while building the loader is logged and reported instead of thrown, and
        // adLoader stays unset.
        try {
            appContext = context.getApplicationContext();

            adLoader = new AdLoader.Builder(context, adUnitId)
                    .forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {

                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {

                            ResponseInfo responseInfo = unifiedNativeAd.getResponseInfo();
                            String mediationAdapterName = "";
                            if (responseInfo != null) {
                                mediationAdapterName = responseInfo.getMediationAdapterClassName();
                            } else {
                                mediationAdapterName = unifiedNativeAd.getAdvertiser() + "";
                            }

                            // Exceptions from the caller's listener are caught, so they do not
                            // propagate into the SDK callback.
                            try {
                                loaded.set(true);
                                nativeAd = unifiedNativeAd;
                                if(listener!=null) {
                                    listener.onAdLoaded();
                                }
                            } catch (Throwable e) {
                                Logger2.error(logTag, "error: ", e);
                                ReporterHolder.getReporter().reportError(e);
                            }
                        }
                    }).withAdListener(
                            new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError error) {
                                    String message = error.getMessage();

                                    try {
                                        // Clearing loaded lets a later loadAd request again.
                                        // Dropping the reference makes the getters return null.
                                        loaded.set(false);
                                        nativeAd = null;
                                        if(listener!=null) {
                                            listener.onAdFailedToLoad(error);
                                        }
                                    } catch (Throwable e) {
                                        Logger2.error(logTag, "error: ", e);
                                        ReporterHolder.getReporter().reportError(e);
                                    }

                                }

                                @Override
                                public void onAdClicked() {
                                }
                            })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())

                    .build();
            mainHandler = new Handler(Looper.getMainLooper());
        } catch (Throwable e) {
            Logger2.error(logTag, "error: ", e);
            ReporterHolder.getReporter().reportError(e);
        }
    }
    /**
     * For package "com.ixneren.facechanger" and placement "mainfeed", the key is
     * "com.ixneren.facechanger:mainfeed". An unknown key logs a warning and passes an empty ad
     * unit id to the loader.
     */
    public static NativeAd create(Context context, String placement) {
        String app = context.getPackageName();
        String adUnitId = (String)adUnitIds.get(app + ":" + placement);
        if(adUnitId == null) {
            Logger2.warn(logTag, "No ad unit id for app " + app + " placement " + placement);
            adUnitId = "";
        }
        return new NativeAd(context, adUnitId);
    }

    /**
     * Null before the first load and after a failed one.
     */
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;

    private static void registerAdUnit(String app, String placement, String adUnitId) {
        adUnitIds.put(app + ":" + placement, adUnitId);
    }

    /**
     * Releases the SDK ad when one has loaded. Before that it does nothing.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    public com.google.android.gms.ads.nativead.NativeAd getAd() {
        return nativeAd;
    }

    /**
     * Returns the first AdChoices image. Returns null when there is no ad, no AdChoices info, or
     * an empty or null image list.
     */
    public Image getAdChoicesIcon() {
        if (nativeAd == null) {
            return null;
        }
        if (nativeAd.getAdChoicesInfo() == null) {
            return null;
        }
        if (nativeAd.getAdChoicesInfo().getImages() == null || nativeAd.getAdChoicesInfo().getImages().isEmpty()) {
            return null;
        }
        return nativeAd.getAdChoicesInfo().getImages().get(0);
    }

    /**
     * Returns the AdChoices text converted to a String. Returns null when any step along the way
     * is missing.
     */
    public String getAdChoicesUrl() {
        if (nativeAd == null) {
            return null;
        }
        if (nativeAd.getAdChoicesInfo() == null) {
            return null;
        }
        if (nativeAd.getAdChoicesInfo().getText() == null) {
            return null;
        }
        return nativeAd.getAdChoicesInfo().getText().toString();
    }

    public String getBody() {
        if (nativeAd == null) {
            return null;
        }
        return nativeAd.getBody();
    }

    public String getCallToAction() {
        if (nativeAd == null) {
            return null;
        }
        return nativeAd.getCallToAction();
    }

    public Image getIcon() {
        if (nativeAd == null) {
            return null;
        }
        return nativeAd.getIcon();
    }

    /**
     * Returns the first of the ad's images, or null when there is no ad or the list is empty.
     */
    public Image getImage() {
        if (nativeAd == null || nativeAd.getImages().size() == 0) {
            return null;
        }
        return nativeAd.getImages().get(0);
    }

    public MediaContent getMediaContent() {
        if (nativeAd == null) {
            return null;
        }
        return nativeAd.getMediaContent();
    }

    /**
     * Once an ad has loaded this is always the empty string. Before that it is null.
     */
    public String getSocialContext() {
        if (nativeAd == null) {
            return null;
        }
        return "";
    }

    /**
     * Same as getSocialContext: null before load, the empty string after.
     */
    public String getSubtitle() {
        if (nativeAd == null) {
            return null;
        }
        return "";
    }

    public String getTitle() {
        if (nativeAd == null) {
            return null;
        }
        return nativeAd.getHeadline();
    }

    public boolean isReady() {
        return loaded.get();
    }

    /**
     * Returns silently when native ads are switched off. loaded changes only in the callbacks, so
     * two calls made before a response both send a request.
     */
    public void loadAd() {
        if(!AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.NATIVE)) {
            return;
        }
        if(!loaded.get()) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
