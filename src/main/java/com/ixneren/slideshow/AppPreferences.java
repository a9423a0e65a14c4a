/*
 * Holds the app's persisted settings and ad and paywall flags as one in-memory object loaded from
 * SharedPreferences. getInstance creates the single instance on first use from the application
 * context, and the constructor reads every key once into fields. After that, the setters and the
 * mark and consume methods change only memory until save or saveAsync writes all fields back under
 * the same keys. Ad decisions combine these fields with PurchaseManager, PaywallTrialUtils and a
 * 12-hour suppression timestamp, while tuning numbers come from RemoteConfig on each call.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.photoshoot.PhotoshootSettings;
import com.ixneren.slideshow.paywall.PaywallTrialUtils;
import com.ixneren.slideshow.paywall.PurchaseManager;

import app.util.TipTracker;
import com.ixneren.slideshow.VideoQuality;

public class AppPreferences {
    private final Context context;

    /**
     * Parsed from the "ts" string at load and written back through serialize() in save, so events
     * marked with addTimestampEvent persist only after a save.
     */
    private TipTracker timestampTracker;
    private boolean ratingShown;
    private long installTimeMs;
    private boolean mediaCodecDisabledBefore;
    private boolean hwEncodingTested;
    private boolean useDeviceMediaPlayer;
    private boolean showFreeUpsell;
    private boolean showPremiumUpsell;
    private boolean premiumPurchased;
    private boolean showUpdateDialog;
    private int nonPaidSlideshowCount;
    private boolean showMoviePlayAd;
    private boolean fullScreenAdAfterCreate;
    private boolean fullScreenAdAfterExport;
    /**
     * Epoch milliseconds until which full-screen and movie-play ads stay blocked; 0 means no
     * suppression has been set.
     */
    private long adsSuppressedUntilMs;
    private boolean hevcUser;
    private VideoQuality videoQuality;
    private boolean navVideoEnabled;
    private boolean salePromoActive;
    private boolean hdPromoShown;
    private boolean iapUsed;
    private boolean purchaseCompleted;
    private String skuId;
    private boolean freeTrialPromoShown;
    private long saleStartTimeMs;
    private boolean inAppInterstitialEnabled;
    private boolean whatsNewSeen;
    /**
     * The stored key for whatsNewSeen comes from WhatsNewActivity, so a different id makes
     * getBoolean fall back to false and every user reads as not having seen it.
     */
    private static final String whatsNewKey = WhatsNewActivity.whatsNewId;
    private boolean splashSeen;
    /**
     * True when no "khss" key existed at load, which lets callers tell a first run apart from a
     * stored false; setSplashSeen clears it.
     */
    private boolean splashUnset;

    // When set, preferences are kept in this named file instead of the default one.
    private static String prefsFileName;

    /**
     * Created lazily by getInstance and never reset, so the Context passed to later calls is
     * ignored.
     */
    private static AppPreferences instance;

    /**
     * Each key is read with a default that applies only when the key is absent; for example,
     * "uhet" and "udmp" default to true and "rvq" defaults to the standard quality id.
     */
    private AppPreferences(Context ctx) {
        this.context = ctx;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefsFileName != null) {
            prefs = ctx.getSharedPreferences(prefsFileName, 0);
        }

        timestampTracker = TipTracker.parse(prefs.getString("ts", ""));
        // Runs on every load, after the stored tracker has been parsed.
        timestampTracker.addTip('i', 3);
        ratingShown = prefs.getBoolean("hra", false);
        // With no stored "ins", the current time becomes the install time, and save then persists
        // it, so the value stays fixed on later runs.
        installTimeMs = prefs.getLong("ins", System.currentTimeMillis());
        mediaCodecDisabledBefore = prefs.getBoolean("uhdmr", false);
        if (mediaCodecDisabledBefore) {
            ReporterHolder.getReporter().log("user had media-codec disabled before upgrade.");
        }
        hwEncodingTested = prefs.getBoolean("uhet", true);
        useDeviceMediaPlayer = prefs.getBoolean("udmp", true);

        showFreeUpsell = prefs.getBoolean("sfuw", true);
        showPremiumUpsell = prefs.getBoolean("sguw", true);

        premiumPurchased = prefs.getBoolean("upr", false);
        showUpdateDialog = prefs.getBoolean("dud", true);
        nonPaidSlideshowCount = prefs.getInt("npsc", 0);
        showMoviePlayAd = prefs.getBoolean("smp", true);
        fullScreenAdAfterCreate = prefs.getBoolean("fc2p", true);
        fullScreenAdAfterExport = prefs.getBoolean("fep", true);
        adsSuppressedUntilMs = prefs.getLong("dnsp", 0L);
        hevcUser = prefs.getBoolean("uhevc", false);
        videoQuality = VideoQuality.fromId(prefs.getString("rvq", VideoQuality.STANDARD_QUALITY.getId()));
        navVideoEnabled = prefs.getBoolean("ksnavideo", true);
        salePromoActive = prefs.getBoolean("ksna2017sale", true);
        hdPromoShown = prefs.getBoolean("khspp", false);
        iapUsed = prefs.getBoolean("kipu", false);
        purchaseCompleted = prefs.getBoolean("khpc", false);
        skuId = prefs.getString("ksku", null);
        freeTrialPromoShown = prefs.getBoolean("khafitp", false);
        saleStartTimeMs = prefs.getLong("kspst", 0);
        inAppInterstitialEnabled = prefs.getBoolean("kiipec", false);
        whatsNewSeen = prefs.getBoolean(whatsNewKey, false);

        // Checked with contains before getBoolean, because getBoolean alone cannot tell an absent
        // key from a stored false.
        splashUnset = !prefs.contains("khss");
        splashSeen = prefs.getBoolean("khss", false);
    }

    /**
     * Does its disk work on a new thread and always uses the default preferences file, not
     * prefsFileName. When "spsnot" exists, its value is copied into PhotoshootSettings and saved
     * there before the old key is removed, so the legacy key is dropped only after the copy has
     * been saved.
     */
    static void upgradePhotoshootPrefs(final Context context) {
        new Thread() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Logger2.log("Upgrade", "Upgrading from an old version");
                if (!prefs.contains("spsnot")) {
                    Logger2.log("Upgrade", "No pref for photoshoot notifications, nothing to upgrade.");
                    return;
                }

                boolean spsnot = prefs.getBoolean("spsnot", true);
                PhotoshootSettings settings = PhotoshootSettings.getInstance(context);
                settings.setSpnEnabled(spsnot);
                settings.save(context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("spsnot");
                editor.apply();
            }
        }.start();
    }

    /**
     * Uses the application context so the singleton holds no Activity.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * True when video export is not enabled, a trial is active, or any of the iap, in-app
     * interstitial or completed-purchase flags is set; an active trial yields true even when
     * export is enabled.
     */
    public boolean shouldShowAds() {
        return !PurchaseManager.isVideoExportEnabled() || PaywallTrialUtils.isTrialActive(context)
                || iapUsed || inAppInterstitialEnabled || purchaseCompleted;
    }

    public synchronized boolean getShowUpdateDialog() {
        return showUpdateDialog;
    }

    public boolean getHevcUser() {
        return hevcUser;
    }

    /**
     * Each ad gate needs both its own one-shot flag and an expired suppression window.
     */
    public boolean canShowFullScreenAfterCreate() {
        return fullScreenAdAfterCreate && isSuppressionExpired();
    }

    public boolean canShowFullScreenAfterExport() {
        return fullScreenAdAfterExport && isSuppressionExpired();
    }

    public boolean canShowMoviePlayAd() {
        return showMoviePlayAd && isSuppressionExpired();
    }

    /**
     * Example: suppressAdsTemporarily at time T stores T + 43,200,000, so this returns false until
     * the clock reaches that value.
     */
    public boolean isSuppressionExpired() {
        return adsSuppressedUntilMs == 0 || System.currentTimeMillis() >= adsSuppressedUntilMs;
    }

    /**
     * Synchronized so saves from saveAsync threads and the caller's thread run one at a time.
     * commit writes synchronously, so this blocks until the file is written, and it uses the same
     * file the constructor read.
     */
    public synchronized void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefsFileName != null) {
            prefs = context.getSharedPreferences(prefsFileName, 0);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ts", timestampTracker.serialize());
        // "hra" is written only when true, so clearRatingShown followed by save leaves a
        // previously stored true in place, and the next load reads it back as shown.
        if (ratingShown) {
            editor.putBoolean("hra", true);
        }
        editor.putLong("ins", installTimeMs);
        editor.putBoolean("uhdmr", mediaCodecDisabledBefore);
        editor.putBoolean("uhet", hwEncodingTested);
        editor.putBoolean("udmp", useDeviceMediaPlayer);
        editor.putBoolean("sfuw", showFreeUpsell);
        editor.putBoolean("sguw", showPremiumUpsell);
        editor.putBoolean("upr", premiumPurchased);
        editor.putBoolean("dud", showUpdateDialog);
        editor.putInt("npsc", nonPaidSlideshowCount);
        editor.putBoolean("smp", showMoviePlayAd);
        editor.putBoolean("fc2p", fullScreenAdAfterCreate);
        editor.putBoolean("fep", fullScreenAdAfterExport);
        editor.putLong("dnsp", adsSuppressedUntilMs);
        editor.putBoolean("uhevc", hevcUser);
        editor.putString("rvq", videoQuality.getId());
        editor.putBoolean("ksnavideo", navVideoEnabled);
        editor.putBoolean("ksna2017sale", salePromoActive);
        editor.putBoolean("khspp", hdPromoShown);
        editor.putBoolean("kipu", iapUsed);
        editor.putBoolean("khpc", purchaseCompleted);
        editor.putString("ksku", skuId);
        editor.putBoolean("khafitp", freeTrialPromoShown);
        editor.putLong("kspst", saleStartTimeMs);
        editor.putBoolean("kiipec", inAppInterstitialEnabled);
        editor.putBoolean(whatsNewKey, whatsNewSeen);
        editor.putBoolean("khss", splashSeen);
        editor.commit();
    }

    /**
     * Runs save on a new thread; because save is synchronized, overlapping calls write one after
     * another, and the last one to run decides the stored values.
     */
    public void saveAsync() {
        new Thread() {
            @Override
            public void run() {
                save();
            }
        }.start();
    }

    public void clearRatingShown() {
        ratingShown = false;
    }

    public void markFreeTrialPromoShown() {
        freeTrialPromoShown = true;
    }

    public void markPurchaseCompleted() {
        purchaseCompleted = true;
    }

    public void markHdPromoShown() {
        this.hdPromoShown = true;
    }

    void markWhatsNewSeen() {
        this.whatsNewSeen = true;
    }

    /**
     * Returns this so the call can be chained, e.g. setPremiumPurchased(true).save().
     */
    public synchronized AppPreferences setPremiumPurchased(boolean premiumPurchased) {
        this.premiumPurchased = premiumPurchased;
        return this;
    }

    public void setInAppInterstitialEnabled(boolean inAppInterstitialEnabled) {
        this.inAppInterstitialEnabled = inAppInterstitialEnabled;
    }

    public void setNonPaidSlideshowCount(int nonPaidSlideshowCount) {
        this.nonPaidSlideshowCount = nonPaidSlideshowCount;
    }

    public void setIapUsed(boolean iapUsed) {
        this.iapUsed = iapUsed;
    }

    public void markRatingShown() {
        this.ratingShown = true;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void disableSalePromo() {
        this.salePromoActive = false;
    }

    public void disableNavVideo() {
        this.navVideoEnabled = false;
    }

    /**
     * An explicit value of either true or false means the key will exist after the next save, so
     * splashUnset is cleared.
     */
    void setSplashSeen(boolean splashSeen) {
        this.splashSeen = splashSeen;
        this.splashUnset = false;
    }

    public void setFullScreenAdAfterCreate(boolean fullScreenAdAfterCreate) {
        this.fullScreenAdAfterCreate = fullScreenAdAfterCreate;
    }

    public void setFullScreenAdAfterExport(boolean fullScreenAdAfterExport) {
        this.fullScreenAdAfterExport = fullScreenAdAfterExport;
    }

    public boolean isSplashUnset() {
        return splashUnset;
    }

    public void setShowFreeUpsell(boolean showFreeUpsell) {
        this.showFreeUpsell = showFreeUpsell;
    }

    public void suppressAdsTemporarily() {
        this.adsSuppressedUntilMs = System.currentTimeMillis() + 43200000L; // 12 hours from now.
    }

    public void setShowPremiumUpsell(boolean showPremiumUpsell) {
        this.showPremiumUpsell = showPremiumUpsell;
    }

    public void setShowMoviePlayAd(boolean showMoviePlayAd) {
        this.showMoviePlayAd = showMoviePlayAd;
    }

    public long getInstallTimeMs() {
        return installTimeMs;
    }

    public synchronized void setShowUpdateDialog(boolean showUpdateDialog) {
        this.showUpdateDialog = showUpdateDialog;
    }

    public int getNonPaidSlideshowCount() {
        return nonPaidSlideshowCount;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    /**
     * RemoteConfig values are fetched on every call and are never cached in fields or saved by
     * this class.
     */
    public int getMinMoviePlaysBetweenFullScreenAds() {
        return RemoteConfig.getInstance().getInt("min_movie_plays_between_full_screen_ads");
    }

    /**
     * Marks the event in memory only; it is persisted on the next save.
     */
    AppPreferences addTimestampEvent(char c) {
        timestampTracker.markUsed(c);
        return this;
    }

    public int getMinSecondsBetweenFullScreenAds() {
        return RemoteConfig.getInstance().getInt("min_seconds_between_full_screen_ads");
    }

    public void setSaleStartTimeMs(long saleStartTimeMs) {
        this.saleStartTimeMs = saleStartTimeMs;
    }

    public int getMinSlideshowsForInterstitials() {
        return RemoteConfig.getInstance().getInt("min_slideshows_for_showing_interstitials");
    }

    public void setUseDeviceMediaPlayer(boolean useDeviceMediaPlayer) {
        this.useDeviceMediaPlayer = useDeviceMediaPlayer;
    }

    public int getUpSampPercent() {
        return RemoteConfig.getInstance().getInt("smUpSampPcnt");
    }

    public void setHevcUser(boolean hevcUser) {
        this.hevcUser = hevcUser;
    }

    public String getUpSampPercentBct() {
        return RemoteConfig.getInstance().getString("smUpSampPcntBct");
    }

    public void setHwEncodingTested(boolean hwEncodingTested) {
        this.hwEncodingTested = hwEncodingTested;
    }

    public int getUpSampPercentPay() {
        return RemoteConfig.getInstance().getInt("smUpSampPcntPay");
    }

    public boolean isSalePromoActive() {
        return salePromoActive;
    }

    public String getUpSampPercentPayBct() {
        return RemoteConfig.getInstance().getString("smUpSampPcntPayBct");
    }

    public boolean isNavVideoEnabled() {
        return navVideoEnabled;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    /**
     * True only for users who have seen the splash before and for whom shouldShowAds is false.
     */
    boolean shouldShowSplash() {
        return splashSeen && !shouldShowAds();
    }

    boolean hasTimestampEvent(char c) {
        return timestampTracker.shouldShow(c);
    }

    public boolean isShowFreeUpsell() {
        return showFreeUpsell;
    }

    public boolean isShowPremiumUpsell() {
        return showPremiumUpsell;
    }

    /**
     * One-shot: the first call clears the flag and starts the 12-hour suppression; later calls do
     * nothing, so they never push the window further out.
     */
    public void consumeFullScreenAfterCreate() {
        if (fullScreenAdAfterCreate) {
            fullScreenAdAfterCreate = false;
            suppressAdsTemporarily();
        }
    }

    public String getSkuId() {
        return skuId;
    }

    /**
     * Same one-shot pattern as consumeFullScreenAfterCreate, for the after-export ad.
     */
    public void consumeFullScreenAfterExport() {
        if (fullScreenAdAfterExport) {
            fullScreenAdAfterExport = false;
            suppressAdsTemporarily();
        }
    }

    public long getSaleStartTimeMs() {
        return saleStartTimeMs;
    }

    /**
     * Same one-shot pattern, for the movie-play ad.
     */
    public void consumeMoviePlayAd() {
        if (showMoviePlayAd) {
            showMoviePlayAd = false;
            suppressAdsTemporarily();
        }
    }

    public boolean isUseDeviceMediaPlayer() {
        return useDeviceMediaPlayer;
    }

    public boolean isHwEncodingTested() {
        return hwEncodingTested;
    }

    public boolean isFreeTrialPromoShown() {
        return freeTrialPromoShown;
    }

    public boolean isPurchaseCompleted() {
        return purchaseCompleted;
    }

    public boolean isRatingShown() {
        return ratingShown;
    }

    public boolean isHdPromoShown() {
        return hdPromoShown;
    }

    boolean isWhatsNewSeen() {
        return whatsNewSeen;
    }

    /**
     * Synchronized like setPremiumPurchased, so a value set on one thread is visible to a reader
     * on another.
     */
    public synchronized boolean isPremiumPurchased() {
        return premiumPurchased;
    }

    public boolean isInAppInterstitialEnabled() {
        return inAppInterstitialEnabled;
    }
}
