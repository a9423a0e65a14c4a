package com.ixneren.slideshow;

import app.content.ContentPackRegistry;
import quizzes.QuizManager;

import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AppInitializer;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.IxnerenRemoteConfigRefreshJob;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.experiments.ExperimentList;
import com.ixneren.common.android.experiments.Experiments;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.photosuite.editor.AppPackages;
import com.ixneren.photosuite.jobs.PeriodicTaskService;
import com.ixneren.photosuite.games.diffgame.DiffGameRepository;
import com.ixneren.slideshow.paywall.EccsChecker;
import com.ixneren.slideshow.paywall.PurchaseManager;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The app's Application class: runs the start-up of the parts in the build.
 */
public class Application extends android.app.Application {
    /** The promoted face apps, which the document list checks for. */
    static final String faceEditorPackage = IxnerenAppInfo.FACE_EDITOR.getPackageName();
    static final String faceChanger2Package = IxnerenAppInfo.FACE_CHANGER2.getPackageName();

    /**
     * Remote config key of the base URL of the content-pack downloads (<id>.czip, <id>_preview.jpg).
     */
    static final String CONTENT_PACKS_URL_KEY = "contentPacksUrl";

    /**
     * Remote config defaults of the content packs.
     */
    static String[] getContentPacksDefaults() {
        return new String[] {CONTENT_PACKS_URL_KEY, "http://localhost:8089/packs/"};
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Diagnostics go to the log.
        ReporterHolder.setReporter(new MessageLogger() {
            public void setValue(String key, String value) {
                Logger2.log("Report", key + " = " + value);
            }

            public void logMessage(String message) {
                Logger2.log("Report", message);
            }

            public void logException(Throwable t) {
                Logger2.error("Report", "exception", t);
            }
        });
        // Analytics, remote config defaults and the experiments that the code tracks.
        AppInitializer.initialize(this, new AppInitializer.Config.Builder()
                .withAnalytics(this, getString(R.string.app_name))
                .withFacebook(this)
                .withFirebase(this)
                .withRemoteDefaults(Experiments.getRemoteConfigKeys(),
                        com.ixneren.slideshow.AppInitializer.getDefaultConfig(), EccsChecker.getEccsDefaults(),
                        PurchaseManager.getPricingInfoDefaults(),
                        new String[] {IxnerenRemoteConfigRefreshJob.URL_KEY, ""}, getContentPacksDefaults(),
                        IxnerenAds.getRemoteConfigDefaultValues(),
                        DiffGameRepository.getRemoteConfigDefaultValues(), QuizManager.getRemoteConfigDefaultValues(),
                        VideoSupportVerifier.getConfigKeys(), AppPackages.getGmailAttachmentDefaults())
                .build());
        Experiments.setTrackingId(ExperimentList.ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS, 1);
        AppInitializer.refreshRemoteConfig(this);
        // House ads, content packs (from the pack server of the remote config) and the periodic
        // content-pack and photoshoot notifications.
        IxnerenAds.initApp(this);
        ContentPackRegistry.getInstance().init(this, RemoteConfig.getInstance().getString(CONTENT_PACKS_URL_KEY),
                AppStoragePaths.getPacksDir(this), null);
        // The games' catalogs start loading now, so that a game opened later finds its levels.
        DiffGameRepository.getInstance(this);
        QuizManager.getInstance(this);
        // Photoshoots found by the periodic job become slideshows of the photoshoot gallery.
        com.ixneren.common.android.photoshoot.PhotoshootDetector.getInstance()
                .setListener(new PhotoshootSlideshowGenerator(this));
        PeriodicTaskService.schedule(this, PeriodicTaskService.RunMode.ON_SCHEDULE);
        // The slideshow: video support, billing, sounds; the photoshoot settings upgrade; the
        // daily storage clean-up.
        com.ixneren.slideshow.AppInitializer.initialize(this);
        AppPreferences.upgradePhotoshootPrefs(this);
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("slideshow_clean_up", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(CleanUpJobService.class, 1, TimeUnit.DAYS).build());
        // The downloadable fonts installed earlier, registered again for the text pickers.
        com.ixneren.common.android.AppInfo.runInBackground(
                () -> com.ixneren.textpicker.DynamicFontCatalog.installPreviouslyInstalledDynamicFonts(this));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        VideoThumbnailCache.trimMemory(level);
    }
}
