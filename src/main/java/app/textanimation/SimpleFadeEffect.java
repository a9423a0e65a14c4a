/*
 * Draws the title once into a frame-sized bitmap with a white glow and places it as one clip whose
 * alpha fades in. renderFade sizes and centres the text. drawPreview draws the bitmap
 * half-transparent over a canvas. The MediaSource in addAnimatedLayer renders it lazily at the
 * width the timeline asks for.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import app.imaging.LoadError;

class SimpleFadeEffect extends SlideEffect {
  public SimpleFadeEffect(int id) {
    super("simple_fade", id);
  }

  /**
   * Sizes the font so the widest line covers 70% of the width, assuming width grows linearly with
   * font size. It shrinks the font if the lines exceed 60% of the height. Example: width 1000 at
   * 16:9 gives height 562. A 350-wide line at size 30 gives font 60, and seven lines (420 tall)
   * exceed 337.2, so the font shrinks to about 48.2.
   */
  private Bitmap renderFade(Context context, EffectContext params, float aspectRatio, int width) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(30);
    paint.setTypeface(loadTypeface(context, params.getTitle()));

    String[] lines = splitLines(params.getTitle());
    float textWidth = 0;
    for (String line: lines) {
      textWidth = Math.max(textWidth, TextLayout.measureText(line, paint));
    }

    int height = (int) (width / aspectRatio);

    float maxWidth = width * 0.7f;
    float maxHeight = height * 0.6f;

    float boxRatio = maxWidth / textWidth;

    float fontSize = 30f * boxRatio;
    float textHeight = lines.length * fontSize;

    if (textHeight>maxHeight) {
      float heightRatio = maxHeight/textHeight;
      fontSize *= heightRatio;
    }

    paint.setTextSize(fontSize);
    // The glow radius equals the font size, and the glow is white whatever the text colour.
    paint.setShadowLayer(fontSize, 0f, 0f, Color.WHITE);

    textWidth = 0;
    for (String line: lines) {
      textWidth = Math.max(textWidth, TextLayout.measureText(line, paint));
    }

    Bitmap tmpBitmap = createBitmap(width, height);

    Canvas c = new Canvas(tmpBitmap);

    float textBlockBoundTop = 0;
    float textBlockBoundHeight = height;

    paint.setColor(getColor(params));

    // Lifts the centred baseline by half the extra lines' height so the block is centred
    // vertically.
    float y = TextLayout.getTextY(textBlockBoundTop, textBlockBoundTop + textBlockBoundHeight, TextLayout.VerticalAlign.CENTER, paint) - (lines.length-1)*0.5f*fontSize;
    for (String line : lines) {
      float x = TextLayout.getTextX(0, width, TextLayout.HorizontalAlign.CENTER, paint, line);
      c.drawText(line, x, y, paint);
      y += fontSize;
    }

    return tmpBitmap;
  }

  @Override
  public void drawPreview(Context context, Canvas canvas, EffectContext params) {
    float aspectRatio = canvas.getWidth() / (float)canvas.getHeight();
    Bitmap tmpBitmap = renderFade(context, params, aspectRatio, canvas.getWidth());

    Matrix m = new Matrix();
    m.postTranslate(-tmpBitmap.getWidth()/2, -tmpBitmap.getHeight()/2);
    // The bitmap is rendered at the canvas width, so this integer division gives 1 and the bitmap
    // is drawn unscaled.
    float scale = tmpBitmap.getWidth() / canvas.getWidth();
    m.postScale(scale, scale);
    m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    bitmapPaint.setAlpha(128);
    canvas.drawBitmap(tmpBitmap, m, bitmapPaint);
  }

  @Override
  public void addAnimatedLayer(Context context, VideoTimeline timeline, int startFrame, int durationFrames, final EffectContext params) {

    float aspectRatio = timeline.getAspectRatio();
    MediaSource mediaSource = new MediaSource() {
      private Bitmap bitmap;
      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public String getKey() {
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap!=null;
      }

      // Renders once at maxWidth and caches the result. On OutOfMemoryError it records the error,
      // returns null and retries on the next call.
      @Override
      public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        if (bitmap==null) {
          try {
            bitmap = renderFade(context, params, aspectRatio, maxWidth);
          } catch (OutOfMemoryError e) {
            setError(LoadError.OUT_OF_MEMORY);
          }
        }
        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        // Reports the timeline's aspect ratio, the same ratio the bitmap's height was computed
        // from.
        return aspectRatio;
      }

      @Override
      public void release(Context context) {
        bitmap = null;
      }
    };

    // Example: 3000 frames give a 450-frame fade, and the fade is capped at 500 frames.
    int fadeInTime = Math.min(500, (int)(durationFrames*0.15f));

    TimelineLayer layer = timeline.addSourceClip(mediaSource, startFrame, durationFrames);
    layer.setScaleX(1);
    // Alpha keys: 0 at start, 1 after fadeInTime, and still 1 at fadeInTime before the end.
    layer.setAlpha(0);
    layer.animateAlpha(startFrame + fadeInTime, 1);
    layer.animateAlpha(startFrame + durationFrames - fadeInTime, 1);
  }
}
