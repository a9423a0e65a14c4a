/*
 * Robolectric test of the trim screen: it generates a clip, opens the screen with the extras the
 * slide editor would pass, drags the range bar with synthetic touches, then presses back and reads
 * the result extras. Each test first runs setUp, which sets static state (the video info cache and
 * the player factory) that has to be in place before the activity is built. The drag helper turns
 * progress values into pixel positions on the bar, and idle advances the paused main looper so
 * posted work such as the preview timeline can run.
 */
package com.ixneren.video.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.imaging.PlayerFactory;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ui.RangeBar;
import com.ixneren.common.android.video.VideoInfoCache;

import effects.EffectType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimActivityTest {
  /**
   * Each test gets a fresh directory, deleted afterwards; the generated clip is written there.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // As the app's start-up does.
    VideoInfoCache.init(context, new File(context.getCacheDir(), "video_info.cache").getPath());
    // Both are static settings, so they must be set before Robolectric builds the activity.
    PlayerFactory.setFactory(EffectType.DEFAULT);
  }

  private static void idle(int ms) {
    // Runs the main-thread tasks that fall due within ms of simulated time; without this, posted
    // work never runs under the paused looper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Drags on the bar from the position of progress `at` by `by` progress units. */
  private void drag(RangeBar bar, int max, int at, int by) {
    // Assumes a 16 dp handle at each end, so that progress maps linearly onto the width left
    // between them.
    float handle = DensityUtils.dpToPx(context, 16);
    float track = bar.getWidth() - 2 * handle;
    // Example for a 1000 px bar at density 1: track is 968, so at=1500 of 6000 gives x = 16 + 242
    // = 258, and by=1000 gives dx ≈ 161.3.
    float x = handle + track * at / max;
    float dx = track * by / max;
    // All three events share the down time; the move and up follow 50 and 100 ms later at a fixed
    // y of 5.
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, 5, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, 5, 0));
    // Lets listeners posted by the bar run before the caller reads its progress.
    idle(100);
  }

  @Test
  public void movedRangeComesBackAsOffsetAndLengthAndItsEndLengthensUpToTheClipEnd() throws Exception {
    // The later checks treat this clip as 6000 ms long.
    File video = TestVideos.video(tmp.newFile("clip.mp4"), 320, 240, 6000, true);
    TestVideos.describe(context, video);
    // As the slide editor opens it for a video slide of 3 s.
    Intent intent = new VideoTrimActivity.VideoTrimIntentBuilder(context)
        .setVideoPath(video.getPath())
        .setOffset(0)
        .setSpeed(1f)
        .setVolume(1f)
        .setMaxDuration(3000)
        .setMinDuration(1000)
        .setDurationChangeAllowed()
        .setSpeedChangeAllowed()
        .setKeepAudio()
        .build();
    // setup() takes the activity through create, start, resume and visible.
    VideoTrimActivity activity = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().get();
    idle(600);                                              // the preview's timeline is built
    assertFalse(activity.isFinishing());
    RangeBar bar = activity.findViewById(com.ixneren.slideshow.R.id.kv_range);
    // The initial range runs from the offset (0) to the maximum duration (3000).
    assertEquals(0, bar.getProgressFrom());
    assertEquals(3000, bar.getProgressTo());

    // The whole range moves 1 s later.
    drag(bar, 6000, 1500, 1000);
    // Grabbing at 1500, inside the range, moves the whole range; pixel rounding allows a 20 ms
    // error.
    assertEquals(1000, bar.getProgressFrom(), 20);
    // The length has to stay exactly 3000 while the range moves.
    assertEquals(3000, bar.getProgressTo() - bar.getProgressFrom());
    // Saved because rounding may leave the start slightly off 1000.
    int from = bar.getProgressFrom();

    // Its end dragged 3 s later stops at the end of the clip.
    drag(bar, 6000, bar.getProgressTo(), 3000);
    // 3000 past the end would go beyond the clip's 6000, so the end is held at 6000.
    assertEquals(6000, bar.getProgressTo());
    idle(600);

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    // The offset is the range start and the maximum duration runs to the range end, e.g. from 1000
    // gives 5000.
    assertEquals(from, VideoTrimActivity.getOffsetExtra(result));
    assertEquals(6000 - from, VideoTrimActivity.getMaxDurationExtra(result));
    assertEquals(1f, VideoTrimActivity.getSpeedExtra(result), 0);
    assertEquals(1f, VideoTrimActivity.getVolumeExtra(result), 0);
  }
}
