package com.ixneren.common.android;

import android.content.Context;

import app.util.FileUtils;
import app.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the text at a URL through a file cache: a cached copy younger than the time to live is
 * used as it is, otherwise the URL is fetched and the cache replaced.
 */
public class CachedFetcher {
  private static final int TIMEOUT_MS = 30 * 1000;

  private final File cacheFile;
  private final long ttlMillis;
  private final String url;
  private final String referrer;
  private String userAgent;

  /**
   * @param referrer sent as the referer header, or null
   */
  public CachedFetcher(Context context, String cacheFileName, long ttlMillis, String cacheDir, String url,
      String referrer) {
    this.cacheFile = new File(cacheDir, cacheFileName);
    this.ttlMillis = ttlMillis;
    this.url = url;
    this.referrer = referrer;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String readContent() throws IOException {
    if (cacheFile.isFile() && System.currentTimeMillis() - cacheFile.lastModified() < ttlMillis) {
      return FileUtils.readTextFile(cacheFile.getPath());
    }
    Map<String, String> headers = new HashMap<String, String>();
    if (userAgent != null) {
      headers.put("User-Agent", userAgent);
    }
    String content = NetworkUtils.fetchContent(url, headers, referrer, TIMEOUT_MS, TIMEOUT_MS, new byte[8192]);
    FileUtils.writeStringToFile(cacheFile.getPath(), content);
    return content;
  }

  /**
   * Drops the cached copy, so the next read fetches the URL.
   */
  public void clearCache() {
    cacheFile.delete();
  }
}
