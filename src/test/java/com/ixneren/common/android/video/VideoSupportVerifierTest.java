/*
 * Checks how the video support verifier probes encoders on first run and stores each result as a
 * boolean in its own shared preferences, and how it reuses results that are already stored.
 * Initialization finishes in the background, so the tests poll the preferences or the verifier
 * until the expected state appears. The last test parses the verifier's default codec block list
 * from its config keys.
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoSupportVerifierTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private SharedPreferences prefs() {
    return context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
  }

  /**
   * Polls every 10 ms, up to 1500 times (about 15 s), and returns silently on timeout, leaving the
   * assertions that follow to fail.
   */
  private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 1500 && !condition.call(); i++) {
      Thread.sleep(10);
    }
  }

  @Test
  public void firstRunProbesTheEncodersAndStoresTheResults() throws Exception {
    VideoSupportVerifier.initialize(context);
    // Waits for SupportsMpeg64VideoFormat, which is taken here as the sign that the probe results
    // have been stored.
    waitUntil(() -> prefs().contains("SupportsMpeg64VideoFormat"));
    VideoSupportVerifier verifier = VideoSupportVerifier.getInstance();

    assertTrue(prefs().getBoolean("PassedVideoVerification", false));
    assertTrue(prefs().getBoolean("SupportsAvc5VideoFormat", false));
    assertTrue(verifier.isPassedVerification());
    // With AVC supported, the chosen MIME type is "video/avc".
    assertEquals("video/avc", verifier.getVideoMimeType());
  }

  @Test
  public void storedResultsAreReusedWhenAllFourAreThere() throws Exception {
    // The start-up's own verification stores its results last; let it finish, or they overwrite these.
    waitUntil(() -> prefs().contains("SupportsMpeg64VideoFormat"));
    // commit writes synchronously, so the initialize call below already sees all four values:
    // passed false, H.265 true, AVC false, MPEG-4 true.
    prefs().edit().putBoolean("PassedVideoVerification", false).putBoolean("SupportsH265VideoFormat", true)
        .putBoolean("SupportsAvc5VideoFormat", false).putBoolean("SupportsMpeg64VideoFormat", true).commit();
    VideoSupportVerifier.initialize(context);
    VideoSupportVerifier verifier = VideoSupportVerifier.getInstance();
    // Waits for isPassedVerification to turn false, which shows that the stored value has been
    // loaded.
    waitUntil(() -> !verifier.isPassedVerification());

    assertFalse(verifier.isPassedVerification());
    assertTrue(verifier.isH265Supported());
    // With AVC marked unsupported and MPEG-4 supported, the MIME type falls back to
    // "video/mp4v-es".
    assertEquals("video/mp4v-es", verifier.getVideoMimeType());
  }

  @Test
  public void defaultBlockListIsTheMapTheVerificationReads() {
    // keys[0] is the config key's name and keys[1] its default value, a JSON map from MIME type to
    // blocked codec names.
    String[] keys = VideoSupportVerifier.getConfigKeys();
    assertEquals("blockedCodecsByMime", keys[0]);
    Map<String, List<String>> blocked = JsonUtils.parseMap(keys[1]);
    assertEquals(Collections.singletonList("OMX.SEC.avc.dec"), blocked.get("video/avc"));
  }
}
