/*
 * Fetches the ads configuration JSON through a file-backed CachedFetcher and parses it into
 * AdsConfiguration with Gson. The server base comes from remote config, with urlBase used when
 * that value is empty. The test flag replaces the whole URL, and the debug flag passes a zero
 * cache lifetime. If parsing fails, the cache is cleared and a ConfigException carrying the URL
 * and the raw text is thrown.
 */
package com.ixneren.ads.lib;

import app.util.FileUtils;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.CachedFetcher;
import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.TestFlags;
import com.ixneren.common.android.Logger2;

import java.io.IOException;

public class AdsConfigLoader {

  private static final String logTag = "a";
  private static String FILE_NAME = "ads_v8.cfg";
  private static final String urlBase = "https://cdn.example/";
  /**
   * Remote config key of the server the config and its images come from; its default (see
   * IxnerenAds.getRemoteConfigDefaultValues) is the local stand-in server; urlBase when empty.
   */
  static final String URL_BASE_KEY = "ixnerenAds_urlBase";
  
  /**
   * Read once, when the class is initialised, so later changes to the test flag do not affect it.
   */
  static boolean useTestConfig = TestFlags.isEnabled();

  public AdsConfiguration loadConfiguration(Context context) throws ConfigException, IOException {
    String base = RemoteConfig.getInstance().getString(URL_BASE_KEY);
    String urlSpec = FileUtils.joinPaths(base.isEmpty() ? urlBase : base, FILE_NAME);
    if (useTestConfig) {
      urlSpec = "https://ads-test.example/ads_v8.cfg";
    }
    
    // Two days in milliseconds: 86,400,000 * 2 = 172,800,000, which still fits in an int before
    // widening to long.
    long ttl = 24 * 60 * 60 * 1000 * 2;
    if (DebugFlags.isEnabled()) {
      ttl = 0;
    }
    // The cache file is named after the URL's last segment and is stored in the app's internal
    // files directory.
    CachedFetcher fetcher = new CachedFetcher(context, FileUtils.getFileName(urlSpec), ttl, context.getFilesDir().getAbsolutePath(), urlSpec, null);
    
    fetcher.setUserAgent(AppInfo.getUserAgent(context, null));

    String fileContents = fetcher.readContent();
    
    Gson gson = new Gson();
    
    try {
      AdsConfiguration grr = gson.fromJson(fileContents, AdsConfiguration.class);
      return grr;
    } catch (Throwable e) {
      Logger2.error(logTag, "bad configuration: " + fileContents, e);
      // The stored copy is dropped so that a malformed file does not stay cached.
      fetcher.clearCache();
      throw new ConfigException(e.getLocalizedMessage() + " url: " + urlSpec + "\nConfig file:" + fileContents);
    }
  }

}
