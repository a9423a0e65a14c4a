/*
 * Holds the application context and runs the app's startup sequence, and also supplies a built-in
 * table of default config values. initializeWithCallback stores the application context first,
 * because VideoSupportVerifier reads it back through getAppContext. It then loads the video
 * metadata cache on a background thread. Ads, purchases and tracking start only when video export
 * is enabled. Sound effects are copied to storage and the default player factory is set last.
 */
package com.ixneren.slideshow;

import android.content.Context;

import ads.AdsSdk;
import effects.EffectType;
import app.imaging.PlayerFactory;
import tracking.Tracker;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.slideshow.paywall.PurchaseManager;

public abstract class AppInitializer {
    /**
     * Null until initialize or initializeWithCallback has run.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns a new flat array of 38 strings holding 19 key/value pairs: even indexes are keys and
     * the following odd index is the value.
     */
    public static String[] getDefaultConfig() {
        String[] strs = new String[] {
                "showSendMuxReportButton", "false",
                "post_share_wall_enabled", "false",
                "native_ad_in_doc_list", "true",
                "enable_banner_refresh_on_fragment_change", "true",
                "disable_media_codec", "false",
                "min_movie_plays_between_full_screen_ads", "2",
                "min_seconds_between_full_screen_ads", "120",
                "min_slideshows_for_showing_interstitials","1",
                "smTermsUrl", "https://terms.example/sm_terms.html",
                "smUpSampPcnt", "0",
                "smUpSampPcntPay", "0",
                "smUpSampPcntBct", "gs://STORAGE_BUCKET_PLACEHOLDER/",
                "smUpSampPcntPayBct", "gs://PAY_STORAGE_BUCKET_PLACEHOLDER/",
                "sm_enable_gif_stickers", "true",
                "smGiphyApiUrl", "http://localhost:8089/giphy/v1/stickers/",
                "fontSamplesUrl", "http://localhost:8089/sample_fonts/",
                "smErviec", "false",
                "smErvddipc", "18520",
                "customImagesDescriptorFileNames", "{\"custom_slides\":\"custom_slides2\"}"
        };
        return strs;
    }

    public static void initialize(Context context) {
        // Same startup, with no paywall listener.
        initializeWithCallback(context, null);
    }

    public static void initializeWithCallback(Context context, PurchaseManager.PaywallListener paywallListener) {
        // The application context is kept rather than the caller's context, and it must be stored
        // before the next line reads it through getAppContext.
        appContext = context.getApplicationContext();
        VideoSupportVerifier.initialize(getAppContext());

        // The cache file is loaded off the calling thread, so code that reads VideoInfoCache right
        // after this returns may find it not loaded yet.
        AppInfo.runInBackground(new Runnable() {
            @Override
            public void run() {
                VideoInfoCache.init(context, AppInfo.getFilePath(context, "video_metadata_cache_3.txt"));
            }
        });

        // When export is disabled, paywallListener is ignored and neither ads nor tracking are
        // started.
        boolean initPaymentHelper = PurchaseManager.isVideoExportEnabled();
        if (initPaymentHelper) {
            AdsSdk.initialize();
            PurchaseManager.getInstance().init(context, paywallListener);
            Tracker.start(context);
        }

        SoundEffect.copyAllToStorage(context);

        PlayerFactory.setFactory(EffectType.DEFAULT);
    }
}
