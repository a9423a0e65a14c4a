/*
 * Renders the title as a subtitle bitmap near the bottom of the frame, with a soft drop shadow.
 * measureLayout sizes the text for a given width and aspect ratio, and renderSubtitle draws the
 * lines centred into a bitmap of that layout. drawPreview and addAnimatedLayer both go through
 * that pair. On the timeline, one source feeds two clips for the whole duration: a darkened,
 * slightly lowered copy filtered by alphaMatrix, and the unfiltered text.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.imaging.LoadError;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

class SubtitleEffect extends SlideEffect {
  /**
   * The colour matrix zeroes red, green and blue and keeps 0.8 of alpha, turning the text into a
   * black copy at 80% opacity for the shadow.
   */
  private static final ColorMatrix alphaMatrix = new ColorMatrix(new float[] {
       .0f,  .0f,.0f,.0f, .0f,
       .0f, .0f,.0f,.0f, .0f,
      .0f,  .0f,.0f, .0f, .0f,
      .0f,  .0f,.0f, 0.8f, .0f
  });

  /**
   * Result of measureLayout: the scaled text size, a width equal to the given width, and a height
   * equal to the scaled text block.
   */
  static class SubtitleLayout {
    private float textSize;
    private int width;
    private int height;
  }

  public SubtitleEffect(int pos) {
    super("subtitle", pos);
  }

  private SubtitleLayout measureLayout(Context context, EffectContext effectContext, float aspectRatio, int width) {
    String[] lines = SlideEffect.splitLines(effectContext.getTitle());
    int height = (int) (width / aspectRatio);
    // The base size is 7% of the larger side. One factor, the smaller of two, shrinks it so the
    // widest line fits 96% of the width and the block fits 70% of the height. Example: width 921
    // at 16/9 (height 518) gives size 64.5; two lines with a widest of 1000 give fw 0.884 and fh
    // 1, so size about 57 and height 113.
    float textSize = Math.max(width, height) * 0.07f;

    Paint paint = createEffectPaint(context, effectContext, textSize);

    float textW = 0;
    for (String line : lines) {
      textW = Math.max(textW, TextLayout.measureWidth(line, paint));
    }
    float textH = lines.length * textSize;

    float fw = 1;
    float maxW = 0.96f * width; // Text can't be wider than 96% of the screen;
    if (textW > maxW) {
      fw = maxW / textW;
    }

    float fh = 1;
    float maxH = 0.7f * height; // Subtitles can occupy at most 70% of the height
    if (textH > maxH) {
      fh = maxH / textH;
    }

    float f = Math.min(fw, fh);
    SubtitleLayout layout = new SubtitleLayout();
    layout.textSize = textSize * f;
    layout.width = width;
    layout.height = (int) (textH * f);
    return layout;
  }

  private Bitmap renderSubtitle(Context context, EffectContext effectContext, SubtitleLayout layout) {
    Paint paint = createEffectPaint(context, effectContext, layout.textSize);

    String[] lines = SlideEffect.splitLines(effectContext.getTitle());
    float textW = 0;
    for(String line : lines) {
      textW = Math.max(textW, TextLayout.measureWidth(line, paint));
    }

    Bitmap bmp = createBitmap(layout.width, layout.height);
    Canvas pc = new Canvas(bmp);

    // Raises the centred baseline by half the line spacing so the block is centred vertically.
    float yStart = TextLayout.alignY(0, layout.height, TextLayout.VerticalAlign.CENTER, paint);
    yStart -= 0.5f * layout.textSize * (lines.length - 1);
    for (String line : lines) {
      float xStart = TextLayout.alignX(0, layout.width, TextLayout.HorizontalAlign.CENTER, paint, line);
      pc.drawText(line, xStart, yStart, paint);
      yStart += layout.textSize;
    }

    return bmp;
  }

  @Override
  public void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
    float ar = (float) canvas.getWidth() / (float) canvas.getHeight();
    SubtitleLayout layout = measureLayout(context, effectContext, ar, canvas.getWidth());
    Bitmap textBmp = renderSubtitle(context, effectContext, layout);

    Matrix textBmpM = new Matrix();
    textBmpM.postTranslate(-textBmp.getWidth() / 2, -textBmp.getHeight() / 2);
    // The bitmap width equals the canvas width, so the subtitle is drawn at 90% of the canvas
    // width.
    float relativeSize = textBmp.getWidth() * 0.9f / (float) canvas.getWidth();
    textBmpM.postScale(relativeSize, relativeSize);
    // yPos is the bitmap's centre, chosen so its scaled bottom edge sits 5% of the canvas height
    // above the bottom.
    float yPos = canvas.getHeight() - (textBmp.getHeight() * relativeSize) / 2f;
    float margin = canvas.getHeight() * 0.05f;
    yPos -= margin;
    textBmpM.postTranslate(canvas.getWidth() / 2, yPos);

    Paint bPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(textBmp, textBmpM, bPaint);
  }

  @Override
  public void addAnimatedLayer(Context context, VideoTimeline timeline, int begin, int duration, EffectContext effectContext) {
    float aspectRatio = timeline.getAspectRatio();

    final float scale = 0.9f;
    // 0.1/ar is 5% of the frame height 2/ar, the same margin drawPreview uses.
    final float bottomMargin = 0.1f / aspectRatio;
    // This layout, at 90% of the texture size, sets only the aspect ratio that the source reports
    // and that placement uses; the bitmap itself is measured again at load time.
    final SubtitleLayout layout = measureLayout(context, effectContext, aspectRatio, (int) (getMaxTextureSize() * scale));

    MediaSource source = new MediaSource() {
      private Bitmap bitmap;

      @Override
      public String getKey() {
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap != null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int reqWidth, int reqHeight) {
        if (bitmap == null) {
          // Measures at 90% of the requested width; an OutOfMemoryError records a load error and
          // leaves bitmap null, so a later load tries again.
          SubtitleLayout actualLayout = measureLayout(context, effectContext, aspectRatio, (int) (reqWidth * scale));
          try {
            bitmap = renderSubtitle(context, effectContext, actualLayout);
          } catch (OutOfMemoryError e) {
            setError(LoadError.OUT_OF_MEMORY);
          }
        }

        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return layout.width / (float) layout.height;
      }

      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public void release(Context context) {
        bitmap = null;
      }
    };

    final float textureAR = layout.width / (float) layout.height;
    float videoObjectScale = 1.0f;
    float videoObjectY = VideoClipUtils.alignBottomY(0.9f, videoObjectScale, textureAR, aspectRatio) + bottomMargin;

    TimelineLayer sc = timeline.addSourceClip(source, begin, duration);
    sc.setScaleX(scale);
    // The shadow copy is the same source through alphaMatrix, placed 0.008 lower in frame
    // coordinates, where y decreases downward.
    sc.setPosition(0, videoObjectY - 0.008f);
    sc.filterColor(alphaMatrix);

    // The second clip shows the text itself at the unshifted position.
    sc = timeline.addSourceClip(source, begin, duration);
    sc.setScaleX(scale);
    sc.setPosition(0, videoObjectY);
  }
}
