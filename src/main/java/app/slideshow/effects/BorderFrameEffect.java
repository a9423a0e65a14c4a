/*
 * Sets the timeline's clip volume to 0.98, then draws a rectangle outline in the slideshow's
 * custom background colour on a new bitmap and shows that bitmap as one clip for the full
 * timeline.
 */
package app.slideshow.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixneren.common.android.video.BitmapSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

public class BorderFrameEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
    timeline.setClipsVolume(0.98f);
    int padding = 320;
    // The height is 320 divided by the render scale and truncated, so scale 0.5 gives a 320 x 640
    // bitmap.
    Bitmap bmp = Bitmap.createBitmap(padding, (int) (padding / renderContext.getScale()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(renderContext.getSlideshow().getCustomBackgroundColor());
    paint.setStyle(Paint.Style.STROKE);
    // The stroke is 6% of the shorter side, which is 19.2 px for a 320 x 640 bitmap.
    paint.setStrokeWidth(Math.min(bmp.getWidth(), bmp.getHeight()) * 0.06f);
    canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
    
    BitmapSource src = new BitmapSource(bmp);
    TimelineLayer frameClip = timeline.addSourceClip(src, 0, timeline.getDuration());
    frameClip.setPosition(0, 0);
    frameClip.setScaleX(1);
  }
}
