package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTimelineTest {

  private static Bitmap bitmap(int color) {
    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void clipsSetTheDurationAndOverlapForACrossFade() {
    VideoTimeline timeline = new VideoTimeline(16 / 9f);
    Bitmap red = bitmap(Color.RED);
    // Clips are given as (start, length): 0-3000, then 2000-6000 fading in over its length.
    VideoObject first = timeline.addBitmapClip(red, 0, 3000);
    VideoObject second = timeline.addBitmapClip(bitmap(Color.BLUE), 2000, 4000);
    second.setAlphaRange(0, 1);
    VideoObject again = timeline.insertBitmapClip(0, red, 5000, 500);

    assertEquals(6000, timeline.getDuration());
    assertEquals(0, timeline.indexOfClip(again));
    assertSame(first.getSource(), again.getSource());          // sources are shared by key
    assertTrue(first.isActive(2500) && second.isActive(2500));
    assertFalse(first.isActive(3000));
    assertEquals(0f, second.getAlphaAt(2000), 0.01f);
    assertEquals(0.5f, second.getAlphaAt(4000), 0.01f);

    timeline.setMaxDuration(5000);
    assertEquals(5000, timeline.getDuration());

    // Sound effects are timeline items too, until text clips are removed.
    timeline.addText("boom", 1000, 200, "/sounds/boom.ogg", 1f);
    assertEquals(4, timeline.getClips().size());
    timeline.removeTextClips();
    timeline.addText("boom", 1500, 200, "/sounds/boom.ogg", 1f);
    assertEquals(3, timeline.getClips().size());
  }

  @Test
  public void canvasPlayerRendersTheActiveClipOfATime() {
    TimelineBuilder builder = new TimelineBuilder();
    // A red clip for the first second, then a blue one fading in over the second second.
    builder.appendBitmapClip(bitmap(Color.RED), 0, 1000);
    builder.appendBitmapClip(bitmap(Color.BLUE), 1000, 1000).setAlphaRange(0, 1);
    TimelineRenderer renderer = new TimelineRenderer(org.robolectric.RuntimeEnvironment.getApplication(),
        100, 100, builder, TimelineRenderer.RenderQuality.HIGH_AND_SLOW);
    assertEquals(2000, renderer.getDuration());

    // A layer is drawn half as wide as the frame, in its centre, over the background.
    Bitmap frame = renderer.renderFrame(500);
    assertEquals(Color.RED, frame.getPixel(50, 50));
    assertEquals(Color.BLACK, frame.getPixel(10, 10));
    frame = renderer.renderFrame(1500);
    assertEquals(0, Color.red(frame.getPixel(50, 50)));
    assertEquals(127, Color.blue(frame.getPixel(50, 50)), 3);
    renderer.setBackgroundColor(Color.WHITE);
    assertEquals(Color.WHITE, renderer.renderFrame(2000).getPixel(50, 50));
    // Played again from the start after its end, and then on another background, the red clip is
    // drawn anew.
    renderer.renderFrame(500);
    renderer.renderFrame(2000);
    assertEquals(Color.RED, renderer.renderFrame(500).getPixel(50, 50));
    renderer.setBackgroundColor(Color.BLUE);
    assertEquals(Color.BLUE, renderer.renderFrame(500).getPixel(10, 10));

    // The player view shows the frame for the time since replay, here 0, in its frame rectangle.
    MoviePlayerView view = new MoviePlayerView(org.robolectric.RuntimeEnvironment.getApplication(), null);
    view.setFrameWidthToHeightRatio(1f);
    view.layout(0, 0, 200, 100);
    view.setScript(builder);
    view.replay();
    Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    view.draw(new android.graphics.Canvas(screen));
    assertEquals(50, view.getFrameLeft());
    assertEquals(Color.RED, screen.getPixel(100, 50));
    assertFalse(view.isPaused());
    view.pause();
    assertTrue(view.isPaused());
  }
}
