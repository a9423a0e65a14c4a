/*
 * Follows a movie player controller through three stages, recording its listener callbacks in one
 * list: play with no timeline, play on a timeline that never finishes loading, and a touch on its
 * view. Because loading never completes here, onPlayerReady is never expected, and the list holds
 * only "loading" and then "touched".
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.imaging.TimelinePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * GL does not draw here, so a set movie stays loading: these check what the controller does before
 * the first frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerControllerTest {

  @Test
  public void playWaitsForTheMovieAndATouchCancelsIt() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    GlMoviePlayerView view = new GlMoviePlayerView(activity, null);
    // The view and a TimelinePlayer are handed to the controller, so touches dispatched to the
    // view reach it.
    MoviePlayerController controller = new MoviePlayerController(view, new TimelinePlayer(activity));
    final List<String> events = new ArrayList<>();
    controller.setStateListener(new MoviePlayerController.StateListener() {
      @Override
      public void onLoadingStarted(MoviePlayerController c) {
        events.add("loading");
      }

      @Override
      public void onPlayerReady(MoviePlayerController c) {
        events.add("ready");
      }
    });
    controller.setRetryListener(new MoviePlayerController.RetryListener() {
      @Override
      public void onPlayerTouched(MoviePlayerController c) {
        events.add("touched");
      }
    });

    controller.play();
    assertFalse(controller.isPlaying());                    // nothing to play yet

    VideoTimeline timeline = new VideoTimeline(1f);
    timeline.addBitmapClip(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 2000);
    controller.setTimeline(timeline);
    controller.play();
    assertTrue(controller.isPlaying());                     // asked for, starts once loaded
    // By the time play returns, exactly one loading event has fired, and isPlaying is true even
    // though no frame has been drawn.
    assertEquals("[loading]", events.toString());

    long now = SystemClock.uptimeMillis();
    // A down event at (10, 10) on the view reaches the retry listener and drops the pending start.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertFalse(controller.isPlaying());
    assertEquals("[loading, touched]", events.toString());

    // A pause right after play wins over the pending start, and release frees the controller at
    // the end.
    controller.play();
    controller.pause();
    assertFalse(controller.isPlaying());
    controller.release();
  }
}
