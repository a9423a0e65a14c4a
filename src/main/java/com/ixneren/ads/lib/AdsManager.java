/*
 * Keeps the current set of ad offers and refreshes it in the background. The constructor starts a
 * thread that loads the previously serialized offers from the cache file. That thread then posts a
 * delayed AdsDownloadTask if debug is on or the last refresh is over a day old. The task fetches
 * the config, filters offers through offerFilter, and downloads their images into the external
 * "ads" directory. It then serializes the result, swaps it into availableAds, and records the
 * refresh time that the next start checks.
 */
package com.ixneren.ads.lib;

import app.util.FileUtils;
import app.util.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdsManager {

  private boolean debugMode;

  private Context appContext;

  private AvailableAds availableAds;

  private AvailableAds.OfferFilter offerFilter;

  private String imageDirectory;

  /**
   * Static and single-threaded, so download tasks from every AdsManager instance run one at a
   * time.
   */
  private static ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);

  AdsManager(final Context context) {
    debugMode = DebugFlags.isEnabled();

    availableAds = new AvailableAds();

    appContext = context.getApplicationContext();

    offerFilter = new DefaultOfferFilter(context);
    if (debugMode) {
      offerFilter = new NoOfferFilter();
    }
    
    // Created on the constructing thread, which therefore needs a Looper; the delayed download is
    // posted back to that thread.
    final Handler h = new Handler();

    Thread prepareThread = new Thread("LoadAdsConfig") {
      @Override
      public void run() {
        // Runs before the download is scheduled, so imageDirectory is set or left null by the time
        // images are fetched.
        prepareImageDirectory(context);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
          String serializedFileName = AppInfo.getCacheFile(appContext).getAbsolutePath();
          // A missing or unreadable cache file falls through to the catch, leaving an empty
          // AvailableAds.
          AvailableAds ads = AvailableAds.deserialize(serializedFileName);
          availableAds = ads;
        } catch (Throwable e) {
          availableAds = new AvailableAds();
        }

        scheduleAdsDownload(context);
      }
      
      private void scheduleAdsDownload(final Context context) {
        long delay = 30 * 1000; // 30 secs
        if (DebugFlags.isEnabled()) {
          delay = 3 * 1000;
        }
        
        long timeNow = System.currentTimeMillis();
        long lastFetchTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_refresh_time",
            0);
        // The refresh window is 86,400,000 ms. When no refresh has ever been recorded,
        // lastFetchTime is 0, so the comparison is true.
        boolean fetchBasedOnTime = timeNow - lastFetchTime > 24 * 60 * 60 * 1000;
        if (debugMode || availableAds == null || fetchBasedOnTime) {
          h.postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                // Any failure to start the task is logged; no retry is scheduled.
                new AdsDownloadTask().executeOnExecutor(downloadExecutor);
              } catch (Throwable th) {
                Logger2.error("AdsLib", "Can't execute download ads task.", th); 
              }
            }
          }, delay);
        }
      }
    };
    prepareThread.start();
  }

  /**
   * Builds a URL-encoded referrer (%3D is '=', %26 is '&') in the form the install receiver
   * parses. Source "X", campaign "c", contentId 5, non-IxnerenAds placement:
   * "&referrer=utm_source%3DX%26utm_campaign%3Dc%26utm_content%3D5".
   */
  public static String buildTrackingParams(AdPlacement placement, String campaignName, Integer contentId) {
    String trackingParams = "&referrer=utm_source%3D" + placement.getSource()
        + (placement.isIxnerenAds() ? "%26utm_medium%3DIxnerenAds_v8" : "") + "%26utm_campaign%3D"
        + campaignName;

    if (contentId != null) {
      trackingParams += "%26utm_content%3D" + contentId;
    }

    return trackingParams;
  }
  
  private void prepareImageDirectory(Context context) {
    File externalFilesDir = context.getExternalFilesDir(null);
    // With no external storage, imageDirectory stays null, and downloadImage then returns null for
    // every URL.
    if (externalFilesDir != null) {
      imageDirectory = FileUtils.joinPaths(externalFilesDir.getAbsolutePath(), "ads");
      if (!FileUtils.pathExists(imageDirectory)) {
        FileUtils.createDirectory(imageDirectory, true);
      }
    } else {
      ReporterHolder.getReporter().logMessage("null externalFilesDir in offerwall");
    }
  }

  /**
   * Returns whatever instance is current. This may be the empty or cached set until a download
   * task swaps in a new one.
   */
  AvailableAds getAvailableAds() {
    return availableAds;
  }

  private class DefaultOfferFilter implements AvailableAds.OfferFilter {
    private int sdkVersion = android.os.Build.VERSION.SDK_INT;

    public DefaultOfferFilter(Context context) {
    }

    @Override
    public boolean shouldExclude(Offer offer) {
      try {
        int minSdkVersion = offer.getMinAndroidVersion();
        String id = offer.getId();
        if (minSdkVersion > sdkVersion) {
          return true;
        }

        String[] anchorApps = offer.getAnchorApps();
        // A null or empty anchor list imposes no requirement.
        if (anchorApps != null && anchorApps.length != 0) {
          boolean anchorAppInstalled2 = false;
          for (String anchorApp : anchorApps) {
            if (AppInfo.isPackageInstalled(appContext, anchorApp)) {
              anchorAppInstalled2 = true;
              break;
            }
          }
          if (!anchorAppInstalled2) {
            return true;
          }
        }

        // An id starting with '.' is relative: ".foo" becomes "com.ixneren.foo". An empty id
        // throws here and the offer is kept.
        if (id.charAt(0) == '.') {
          id = "com.ixneren" + id;
        }

        // Filter already installed applications.
        boolean alreadyInstalled = AppInfo.isPackageInstalled(appContext, id);
        if (alreadyInstalled) {
          return true;
        }

      } catch (Throwable e) {
        ReporterHolder.getReporter().report(e);
        Logger2.error("AdsLib", "unexpected throwable: ", e);
      }

      return false;
    }

  }

  private class NoOfferFilter implements AvailableAds.OfferFilter {
    @Override
    public boolean shouldExclude(Offer offer) {
      // Filter nothing
      return false;
   }
  }

  public class AdsDownloadTask extends AsyncTask<Void, Void, Boolean> {
    
    /**
     * Returns the local path for a URL. A file that already exists under the URL's last segment is
     * reused without downloading, so two URLs with the same last segment share one file.
     */
    private String downloadImage(String url) throws IOException {
      if (StringUtils.isEmpty(url)) {
        return null;
      }
      
      if (imageDirectory == null) {
        return null;
      }
      
      String imgFileName = FileUtils.joinPaths(imageDirectory, FileUtils.getLastSegment(url));
      File imageFile = new File(imgFileName);
      if (!imageFile.exists()) {
        HttpUtils.downloadFile(url, imgFileName);
      }
      
      return imgFileName;
    }
    
    private void downloadOfferImages(List<Offer> offers) throws IOException {
      for (Offer offer: offers) {
        String url = offer.getImageUrl();
        if (!StringUtils.isEmpty(url)) {
          // Each non-empty URL is replaced by a local path, or by null when there is no image
          // directory.
          offer.setImageUrl(downloadImage(url));
        }
        
        url = offer.getFullScreenUrl();
        if (!StringUtils.isEmpty(url)) {
          offer.setFullScreenUrl(downloadImage(url));
        }
        
        url = offer.getMenuIconUrl();
        if (!StringUtils.isEmpty(url)) {
          offer.setMenuIconUrl(downloadImage(url));
        }
        
        url = offer.getLandingPageImageUrl();
        if (!StringUtils.isEmpty(url)) {
          offer.setLandingPageImageUrl(downloadImage(url));
        }
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      AdsConfigLoader adsLoader = new AdsConfigLoader();

      AvailableAds newAvailableAds;
      try {
        AdsConfiguration config = adsLoader.loadConfiguration(appContext);

        newAvailableAds = AvailableAds.getRelevantAds(config, AppInfo.getInstallSource(appContext),
            offerFilter);

        downloadOfferImages(newAvailableAds.getOffers());

        newAvailableAds.serialize(AppInfo.getCacheFile(appContext).getAbsolutePath());
        // Assigned only after serialization succeeds, so memory and the cache file hold the same
        // set.
        availableAds = newAvailableAds;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // This timestamp is what scheduleAdsDownload compares against the one-day window.
        edit.putLong("last_refresh_time", System.currentTimeMillis());
        edit.apply();

        return true;
      } catch (IOException e) {
        Logger2.error("AdsLib", "error downloading ads to cache: ", e);
        return false;
      } catch (Throwable t) {
        Logger2.error("AdsLib", "UNEXPECTED error downloading ads to cache: ", t);
        return false;
      }
    }
  }

}
