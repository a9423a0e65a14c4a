/*
 * Checks the video metadata cache against videos described through the test helper: values read
 * for a path, what gets written to the backing file, and the exception or fallback for an unknown
 * path. A second test builds trimmed timelines with the clip utilities and turns them into audio
 * data, checking where speed and volume end up and that the sped-up clip produces no audio.
 * Initialization happens once per JVM, guarded by a static field shared by both tests.
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.util.FileBackedCache;

import com.ixneren.common.android.AppInfo;
import com.ixneren.video.rendering.TestVideos;

import audio.AudioData;
import audio.AudioEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoCacheTest {
  // The cache is a process-wide singleton that the app's start-up initializes, in the background,
  // with its own file; the first initialization wins, so the tests give it that same file.
  private static File CACHE;
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // The null check lets init run at most once per test JVM, whichever test runs first.
    if (CACHE == null) {
      CACHE = new File(AppInfo.getFilePath(context, "video_metadata_cache_3.txt"));
      VideoInfoCache.init(context, CACHE.getPath());
    }
  }

  @Test
  public void readsMetadataOnceAndKeepsItInTheCacheFile() throws Exception {
    String path = "/sdcard/DCIM/portrait.mp4";
    // Registers metadata for a path that has no real file: 1920 by 1080, rotation 90, 4000 ms,
    // with audio.
    TestVideos.describe(context, path, 1920, 1080, 90, 4000, true);
    VideoInfoCache cache = VideoInfoCache.getInstance();

    // A 90 degree rotation swaps the stored size.
    assertEquals(1080 / 1920f, cache.getAspectRatio(path), 1e-6f);
    // After the swap the width is 1080, so the aspect ratio is 1080 / 1920 = 0.5625.
    assertEquals(1080, cache.getSize(path).getWidth());
    assertEquals(90, cache.getRotation(path));
    assertEquals(4000, cache.getDurationMs(path));
    assertTrue(cache.hasAudio(path));

    // Loading a fresh FileBackedCache from the same file shows the entry was written to disk,
    // keyed by path, with the swapped width under "w" and the rotation under "r".
    FileBackedCache stored = new FileBackedCache(CACHE.getPath());
    assertTrue(stored.load());
    Map entry = (Map) stored.get(path);
    assertEquals(1080, entry.get("w"));
    assertEquals(90, entry.get("r"));

    try {
      // For an unknown path the plain getter throws IOException, while the Or variant returns the
      // default it is given.
      cache.getAspectRatio("/sdcard/missing.mp4");
      fail();
    } catch (IOException expected) {
      assertEquals(16 / 9f, cache.getAspectRatioOr("/sdcard/missing.mp4", 16 / 9f), 0);
    }
  }

  @Test
  public void trimmedVideoKeepsSpeedAndVolumeApartAndPlaysItsSoundAtSpeedOne() throws Exception {
    String path = "/sdcard/DCIM/clip.mp4";
    TestVideos.describe(context, path, 1280, 720, 0, 8000, true);

    // createTimeline takes the speed before the volume.
    VideoTimeline fast = VideoClipUtils.createTimeline(16 / 9f, path, 500, 3000, 0.5f, 0.5f, 0, 1, 2f, 0.25f, "B_W");
    // The trimmed clip's source keeps 500 as its start offset and rotation 0 from the described
    // video.
    VideoSource source = ((TrimmedClip) fast.getClips().get(0)).getSource();
    assertEquals(2f, source.getSpeedFactor(), 0);
    assertEquals(0.25f, source.getVolume(), 0);
    assertEquals(500, source.getStartOffsetMs());
    assertEquals(0, source.getRotation());
    // A sped-up clip plays no sound of its own.
    assertTrue(AudioData.fromMovieScript(fast).isEmpty());

    // The same clip at speed 1 and with a null last argument yields one audio track, starting 500
    // ms into the source.
    VideoTimeline normal = VideoClipUtils.createTimeline(16 / 9f, path, 500, 3000, 0.5f, 0.5f, 0, 1, 1f, 0.25f, null);
    AudioData audio = AudioData.fromMovieScript(normal);
    assertEquals(1, audio.getTracks().size());
    assertEquals(500, audio.getTracks().get(0).getStartOffset());
    // The audio timeline is keyed by time in milliseconds: at 0, playback starts at volume 0.25,
    // and at 3000 it stops.
    List<AudioEvent> start = audio.getTimeline().get(0);
    assertEquals(AudioEvent.AudioEventType.START_PLAYING, start.get(0).getType());
    assertEquals(0.25f, start.get(0).getValue(), 0);
    assertEquals(AudioEvent.AudioEventType.STOP_PLAYING, audio.getTimeline().get(3000).get(0).getType());
  }
}
