/*
 * Exercises file and network helpers against a local TestServer started before each test and
 * stopped after it. The server counts hits on one image route and has a config route that echoes
 * its query string. Downloads go through UrlCache.downloadAll and wait on a latch that the
 * listener releases. Separate tests cover the keyed file cache ImageTrack and a remote config
 * refresh, which reads its URL from preferences.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixneren.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage paths, URL downloads with their cache (against a local server), the keyed file cache
 * and the remote config refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndNetworkTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private TestServer server;
  /**
   * Counts real requests for the image, so the tests can tell a cache hit from a network fetch.
   */
  private final AtomicInteger imageHits = new AtomicInteger();
  private String base;

  @Before
  public void startServer() throws Exception {
    server = new TestServer();
    server.serve("/img/a.png", query -> {
      imageHits.incrementAndGet();
      return "image-a".getBytes(StandardCharsets.UTF_8);
    });
    // The response embeds the raw query string, so a test can see which parameters the refresh
    // sent.
    server.serve("/config.json", query ->
        ("{\"ex_defs\":{\"DUMMY\":\"1\"},\"query\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8));
    base = server.getBaseUrl();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Collects the single onComplete call and releases the latch so the test thread can read the
   * fields.
   */
  private static class Result implements UrlCache.DownloadListener {
    final CountDownLatch done = new CountDownLatch(1);
    boolean allOk;
    List<UrlCache.DownloadResult> completed;
    List<String> failed;

    @Override
    public void onComplete(boolean allSuccessful, List<UrlCache.DownloadResult> completed, List<String> failed) {
      this.allOk = allSuccessful;
      this.completed = completed;
      // The failed list is copied so the assertions keep the contents they were given.
      this.failed = new ArrayList<>(failed);
      done.countDown();
    }
  }

  /**
   * Creates the target folder first, starts the download and fails the test if no completion
   * arrives within 10 seconds, instead of hanging.
   */
  private Result download(UrlCache cache, List<String> urls, File dir) throws Exception {
    Result r = new Result();
    dir.mkdirs();
    cache.downloadAll(context, urls, dir.getAbsolutePath(), 2, 5000, r);
    assertTrue(r.done.await(10, TimeUnit.SECONDS));
    return r;
  }

  @Test
  public void urlDownloadsAreCachedAndFailuresReported() throws Exception {
    File root = Files.createTempDirectory("urlcache").toFile();
    UrlCache cache = new UrlCache(root);
    String image = base + "/img/a.png";
    String missing = base + "/img/missing.png";
    String local = "/sdcard/local.jpg";

    // Four entries: the same image twice, a local path and a URL the server does not serve. The
    // test expects three completed results and only the missing URL in the failures.
    Result first = download(cache, Arrays.asList(image, image, local, missing), new File(root, "one"));
    assertFalse(first.allOk);
    assertEquals(Arrays.asList(missing), first.failed);
    assertEquals(3, first.completed.size());
    // A path that is not http is passed through as its own result, unchanged and marked as not
    // http.
    assertEquals(local, first.completed.get(2).getLocalPath());
    assertFalse(first.completed.get(2).isHttp());
    String path = first.completed.get(0).getLocalPath();
    assertEquals(UrlCache.buildCachePath(new File(root, "one").getAbsolutePath(), image), path);
    assertEquals("image-a", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    // One hit for the duplicated URL: the image is fetched only once.
    assertEquals(1, imageHits.get());

    // The downloaded file is copied into images_cache in the background; a second download into
    // another folder takes that copy instead of the network.
    File cached = new File(cache.getCachePath(image));
    // The background copy has no callback, so the test polls for the cached file for up to 5
    // seconds.
    long deadline = System.currentTimeMillis() + 5000;
    while (!cached.exists() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    Result second = download(cache, Arrays.asList(image), new File(root, "two"));
    assertTrue(second.allOk);
    assertTrue(new File(second.completed.get(0).getLocalPath()).exists());
    // The hit count is still 1 after the second download, so the file came from images_cache.
    assertEquals(1, imageHits.get());
  }

  @Test
  public void keyedFileCacheWritesFindsAndDeletes() throws Exception {
    ImageTrack track = new ImageTrack(context, "thumbs");
    assertFalse(track.exists("http://x/1.png"));
    assertTrue(track.write(new ByteArrayInputStream(new byte[] {1, 2, 3}), "http://x/1.png"));
    assertTrue(track.exists("http://x/1.png"));
    // The stored file holds exactly the three bytes that were written.
    assertEquals(3, new File(track.getPath("http://x/1.png")).length());
    assertFalse(track.exists("http://x/2.png"));

    File file = new File(track.getPath("http://x/1.png"));
    // Back-dating the file by 10 seconds makes cleanup keep it with a 60-second limit and remove
    // it with a 5-second one.
    file.setLastModified(System.currentTimeMillis() - 10_000);
    track.cleanup(60_000);
    assertTrue(track.exists("http://x/1.png"));
    track.cleanup(5_000);
    assertFalse(track.exists("http://x/1.png"));

    // Keys need not be URLs; any string such as "k" works for write and delete.
    track.write(new ByteArrayInputStream(new byte[] {4}), "k");
    track.delete("k");
    assertFalse(track.exists("k"));
  }

  @Test
  public void remoteConfigRefreshStoresTheServerValues() {
    RemoteConfigSource config = RemoteConfig.getInstance();
    // The refresh job reads the config URL from this key in the remotePrefs preferences, so the
    // local server is set there first.
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString(IxnerenRemoteConfigRefreshJob.URL_KEY, base + "/config.json").commit();
    // Before any refresh, an unknown key reads as an empty string.
    assertEquals("", config.getString("ex_defs"));

    config.refresh(context, false, true);
    // The refresh job runs 3 seconds after it is scheduled.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

    assertEquals("{\"DUMMY\":\"1\"}", config.getString("ex_defs"));
    // The two booleans passed to refresh reach the server as active=false and enabled=true. The
    // nested ex_defs object is stored as its raw JSON text.
    assertEquals("active=false&enabled=true", config.getString("query"));
  }
}
