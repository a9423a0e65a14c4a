/*
 * Inserts a 32x32 bitmap filled with the slideshow's custom background colour at index 0 for the
 * whole duration. Scales below 1 widen it by 1 / scale.
 */
package app.slideshow.effects;

import android.graphics.Bitmap;

import com.ixneren.common.android.video.VideoTimeline;

/**
 * Fills the background with the custom background color of the slideshow.
 */
public class SolidBackgroundEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    int totalTime = timeline.getDuration();

    int backgroundColor = context.getSlideshow().getCustomBackgroundColor();

    // ARGB_8888 keeps any alpha in the custom colour.
    Bitmap colorBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    colorBitmap.eraseColor(backgroundColor);

    timeline.insertBitmapClip(0, colorBitmap, 0, totalTime).setScaleX(Math.max(1, 1 / context.getScale()));
  }
}
