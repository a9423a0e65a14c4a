package com.ixneren.ads.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.ixneren.common.android.AppInfo;
import com.ixneren.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The house-ads config: downloaded from the (local) ads server at start-up, filtered, its images
 * fetched, cached and read back from the cache on the next start; a malformed config changes
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigLoadingTest {
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(serverFolder.getRoot(), 0);
    // The setting that points the ads library at the server (a remote config value).
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("ixnerenAds_urlBase", server.getBaseUrl()).commit();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private void serve(String name, byte[] content) throws Exception {
    Files.write(new File(serverFolder.getRoot(), name).toPath(), content);
  }

  /** Runs the main looper (and with it the delayed refresh) until done, for at most 10 s. */
  static void runUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      Thread.sleep(20);
    }
  }

  @Test
  public void downloadsFiltersCachesAndReloadsTheConfig() throws Exception {
    byte[] wallImage = {1, 2, 3, 4};
    serve("fe_wall.png", wallImage);
    serve("ads_v8.cfg", ("{\"offers\":["
        + "{\"id\":\".faceeditor\",\"title\":\"Face Editor\",\"description\":\"Edit faces\",\"isFree\":true,"
        + "\"imageUrl\":\"" + server.getBaseUrl() + "fe_wall.png\"},"
        + "{\"id\":\"com.example.future\",\"title\":\"Future\",\"minAndroidVersion\":99}],"
        + "\"policies\":[{\"packageId\":\"com.other.app\",\"offerwallName\":\"other\",\"fullscreenOfferIds\":[]},"
        + "{\"packageId\":\"default\",\"offerwallName\":\"main\","
        + "\"fullscreenOfferIds\":[\".faceeditor\",\"com.example.future\"]}],"
        + "\"offerwalls\":[{\"name\":\"main\",\"offerIds\":[\"com.example.future\",\".faceeditor\"]},"
        + "{\"name\":\"other\",\"offerIds\":[]}]}").getBytes(StandardCharsets.UTF_8));

    IxnerenAds.initApp(context);
    File cache = new File(AppInfo.getCacheFile(context), "sav8");
    runUntil(() -> cache.exists() && IxnerenAds.get().hasOfferWall());

    IxnerenAds ads = IxnerenAds.get();
    assertTrue(ads.hasOfferWall());
    assertTrue(ads.hasFullScreenOffer());
    // The offer for a newer Android is dropped from the offers and from both id lists.
    List<Offer> offers = ads.getOffers();
    assertEquals(1, offers.size());
    assertEquals("Face Editor", offers.get(0).getTitle());
    assertEquals(1, ads.getAvailableAds().getOfferwallOfferIds().size());
    assertEquals(".faceeditor", ads.getAvailableAds().getRandomFullScreenOffer().getId());
    // Its image now is the downloaded local copy.
    File image = new File(offers.get(0).getImageUrl());
    assertArrayEquals(wallImage, Files.readAllBytes(image.toPath()));
    assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("last_refresh_time", 0) > 0);

    // The next start reads the cache; the refresh is not due, so the server is not needed.
    server.stop();
    IxnerenAds.initApp(context);
    runUntil(() -> IxnerenAds.get().hasOfferWall());
    Offer cached = IxnerenAds.get().getAvailableAds().getOfferById(".faceeditor");
    assertNotNull(cached);
    assertEquals(image.getPath(), cached.getImageUrl());
  }

  @Test
  public void aMalformedConfigIsNotCachedAndChangesNothing() throws Exception {
    serve("ads_v8.cfg", "{\"offers\": [ {\"id\": ".getBytes(StandardCharsets.UTF_8));

    IxnerenAds.initApp(context);
    File configCache = new File(context.getFilesDir(), "ads_v8.cfg");
    // Each refresh (the app's start and this call make one each, one after the other) fetches the
    // config (into its file cache), fails to parse it and says so.
    runUntil(() -> !configCache.exists()
        && ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("bad configuration")).count() == 2);
    assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("bad configuration")).count());

    assertFalse(configCache.exists());
    assertFalse(IxnerenAds.get().hasOfferWall());
    assertFalse(new File(AppInfo.getCacheFile(context), "sav8").exists());
    assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getLong("last_refresh_time", 0));
  }
}
