/*
 * Builds a confetti look on top of an existing timeline. applyEffect reads the timeline duration
 * and inserts a full-length shine gradient at index 0. It then scatters randomly timed flake clips
 * and paired white sparkle flashes across the video. It ends with a red layer whose alpha ramps up
 * over the last three seconds. The two private helpers each add layers at a given start time and
 * share only the RenderContext, whose scale and random numbers set sizes and positions.
 */
package app.slideshow.effects;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.ids.EffectResources;
import com.ixneren.common.android.video.BitmapSource;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

public class ConfettiEffect extends Effect {
  /**
   * Adds two 100 ms full-frame flashes of the given source, the second starting 200 ms after the
   * first and more opaque (0.4, then 0.7 alpha).
   */
  private void addSparkle(RenderContext context, VideoTimeline timeline, int time, MediaSource source) {
    TimelineLayer layer = timeline.addSourceClip(source, time, 100);
    layer.setPosition(0, 0);
    // Scales below 1 widen the layer by their inverse, e.g. 0.5 gives 2; scales of 1 or more give
    // 1.
    float scale = Math.max(1, 1 / context.getScale());
    layer.setScaleX(scale);
    layer.setAlpha(0.4f);

    TimelineLayer layer2 = timeline.addSourceClip(source, time + 200, 100);
    layer2.setPosition(0, 0);
    layer2.setScaleX(scale);
    layer2.setAlpha(0.7f);
  }

  /**
   * Adds one 800 ms flake that moves from a random point near the centre to a random point in the
   * -1..1 range, growing from 0.1 to 1.6 and fading from 0.8 alpha to 0.
   */
  private void addFlake(RenderContext context, VideoTimeline timeline, int time, MediaSource source) {
    final int durationMs = 800;
    TimelineLayer layer = timeline.addSourceClip(source, time, durationMs);
    final float tsX = context.getScale();
    layer.setPositionBounds(context.randomFloat(-0.4f, 0.4f), context.randomFloat(-0.4f, 0.4f) / tsX,
        context.randomFloat(-1, 1), context.randomFloat(-1, 1) / tsX);

    float scale = 0.1f;
    float scale2 = 1.6f;
    layer.setScaleXRange(scale, scale2);

    // rotation lies in 0..30, so the offset runs from a value in -15..15 to one in -5..25, always
    // 10 degrees further at the end.
    int rotation = (int) context.randomFloat(0, 30);
    layer.setRotationZOffset(rotation - 15, rotation - 5);
    layer.setAlphaRange(0.8f, 0);
  }

  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    final float timelineScale = context.getScale();
    int totalTime = timeline.getDuration();

    // Each colour source is a 32x32 single-colour bitmap wrapped as a BitmapSource; white feeds
    // the sparkles and red the closing layer.
    Bitmap whiteBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
    whiteBitmap.eraseColor(Color.WHITE);
    final BitmapSource colorSource = new BitmapSource(whiteBitmap);

    Bitmap redBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
    redBitmap.eraseColor(Color.RED);
    final BitmapSource colorSource2 = new BitmapSource(redBitmap);

    TimelineLayer shineLayer = timeline.insertGradientClip(0, EffectResources.confetti_shine, 0, totalTime);
    // After conversion the shine's bounds run from the 0.47 point to the 0.53 point on each axis,
    // so it drifts slightly while growing from 1.1 to 1.5 times the width factor.
    shineLayer.setPositionBounds(VideoClipUtils.toTextScale(0.47f), VideoClipUtils.toTextSpeed(0.47f, timelineScale),
        VideoClipUtils.toTextScale(0.53f), VideoClipUtils.toTextSpeed(0.53f, timelineScale));
    float scale = Math.max(1, 1 / context.getScale());
    shineLayer.setScaleXRange(scale * 1.1f, scale * 1.5f);
    shineLayer.setRotationZOffset(-5, 10);

    TintedResourceImage goldFlake = new TintedResourceImage(EffectResources.confetti_flake);

    // totalTimeFlas keeps the last 1500 ms free of flake windows; the gap is a fifth of it but at
    // least 3000 ms, so 20000 ms gives 18500 and 3700 ms windows, while 10000 ms gives 8500 / 5 =
    // 1700, raised to 3000.
    int totalTimeFlas = totalTime - 1500;
    int timeBetweenFlakes = totalTimeFlas / 5;
    timeBetweenFlakes = Math.max(timeBetweenFlakes, 3000);

    int flakeStart = 0;
    // The loop stops once a whole window would reach totalTimeFlas, so timelines up to 4500 ms get
    // no flakes: 0 + 3000 is not below 4500 - 1500.
    while (flakeStart + timeBetweenFlakes < totalTimeFlas) {
      int flakeTime = (int) context.randomFloat(flakeStart, flakeStart + timeBetweenFlakes);
      addFlake(context, timeline, flakeTime, goldFlake);
      // The next window starts 1800 ms after the chosen time. With 3700 ms gaps, a flake at 2000
      // moves the next window to 3800, and one at 5000 there moves it to 6800.
      flakeStart = flakeTime + 1800;
    }

    // Sparkle windows are a quarter of totalTimeFlas, again at least 3000 ms, and may run until
    // 1000 ms before the end; the next window opens only 400 ms after each sparkle, so sparkles
    // can sit much closer together than flakes.
    int sparkleInterval = totalTimeFlas / 4;
    sparkleInterval = Math.max(sparkleInterval, 3000);

    int sparkleStart = 0;
    while (sparkleStart + sparkleInterval < totalTime - 1000) {
      int sparkleTime = (int) context.randomFloat(sparkleStart, sparkleStart + sparkleInterval);
      addSparkle(context, timeline, sparkleTime, colorSource);
      sparkleStart = sparkleTime + 400;
    }

    // The red layer covers the last 3000 ms, or the whole timeline when it is shorter, e.g. 2000
    // ms gives start 0 and duration 2000; its alpha rises from 0 to 0.8.
    int solidTime = Math.max(totalTime - 3000, 0);
    int solidDuration = Math.min(totalTime, 3000);

    TimelineLayer redLayer = timeline.addSourceClip(colorSource2, solidTime, solidDuration);
    redLayer.setPosition(0, 0);
    scale = Math.max(1, 1 / timelineScale);
    redLayer.setScaleX(scale);
    redLayer.setAlphaRange(0, 0.8f);
  }
}
