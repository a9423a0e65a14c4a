/*
 * Checks the video filter screen with a generated clip, without any GL drawing. Before each test
 * the video info cache and the player factory are set up. The screen is then started with crop
 * info, a path, a duration and the filter NONE, and the looper is idled. With a readable clip the
 * screen stays open, shows nine filters and returns the tapped one's name; with a path that does
 * not exist it closes at once, cancelled.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.imaging.PlayerFactory;

import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.video.rendering.TestVideos;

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

/**
 * GL does not draw here: the screen is checked up to the timeline it hands to the GL player.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterVideoActivityTest {
  /**
   * A fresh temporary folder for each test, removed afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // As the app's start-up does.
    VideoInfoCache.init(context, new File(context.getCacheDir(), "video_info.cache").getPath());
    PlayerFactory.setFactory(EffectType.DEFAULT);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  private FilterVideoActivity start(String path) {
    FilterVideoActivity.IntentBuilder builder = new FilterVideoActivity.IntentBuilder(context);
    builder.withCropInfo(4 / 3f, 0f, 1f, 0.5f, 0.5f);
    builder.withVideoPath(path);
    builder.withMediaDuration(3000);
    // withFilterName returns the finished Intent, so it has to be the last builder call.
    Intent intent = builder.withFilterName("NONE");
    FilterVideoActivity activity = Robolectric.buildActivity(FilterVideoActivity.class, intent).setup().get();
    idle();
    return activity;
  }

  @Test
  public void thePickedVideoFilterIsReturned() throws Exception {
    File video = TestVideos.video(tmp.newFile("clip.mp4"), 320, 240, 4000, true);
    TestVideos.describe(context, video);
    FilterVideoActivity activity = start(video.getPath());
    // Staying open after setup shows the timeline was built from the clip.
    assertFalse(activity.isFinishing());                    // the timeline was built

    HorizontalIconListView filters = activity.findViewById(com.ixneren.slideshow.R.id.filter_list);
    assertEquals(9, filters.getNumberOfIcons());
    // Reuses the image screen's tap helper; icon 2 in this strip is the cool filter.
    FilterImageActivityTest.tapIcon(filters, 2);            // cool
    assertFalse(activity.isFinishing());

    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // getFilterName reads the picked filter's name back out of the result intent.
    assertEquals("COOL", FilterVideoActivity.getFilterName(shadowOf(activity).getResultIntent()));
  }

  @Test
  public void aVideoThatCannotBeReadClosesTheScreenCancelled() {
    // The file is never created, so the screen cannot read the clip and finishes during setup with
    // RESULT_CANCELED.
    FilterVideoActivity activity = start(new File(tmp.getRoot(), "gone.mp4").getPath());
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
