/*
 * Renders the whole title as one image: lines are drawn centred, in a horizontally squeezed font
 * with a white glow, over a bundled frame picture stretched to the output size. drawPreview draws
 * that image half transparent onto a canvas. addAnimatedLayer wraps the same rendering in a lazily
 * loaded media source shown as a single clip that fades in. Unless the title names a font, the
 * regular serif font is used.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.imaging.LoadError;
import app.ids.EffectResources;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

class SilentMovieEffect extends SlideEffect {
  public SilentMovieEffect(int pos) {
    super("silent_movie", pos);
  }

  private Bitmap renderTextBitmap(Context context, EffectContext effectContext, float aspectRatio, int width) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The text is measured at size 30 with a 0.66 squeeze and rescaled so the widest line takes
    // 70% of the width; if the stacked lines then exceed 60% of the height, the size shrinks to
    // fit. Example: width 1000 at 16/9 (height 562) with a widest line of 200 gives size 105, but
    // four lines need 420 > 337.2, so the size becomes about 84.3.
    float textSize = 30;
    paint.setTextSize(textSize);
    paint.setTypeface(loadTypeface(context, effectContext.getTitle()));
    paint.setTextScaleX(0.66f);

    String[] lines = SlideEffect.splitLines(effectContext.getTitle());
    float textW = 0;
    for (String line : lines) {
      textW = Math.max(textW, TextLayout.measureWidth(line, paint));
    }

    int height = (int) (width / aspectRatio);
    float textH = height * 0.6f; // at most 60% of the height

    float wr = 0.7f * width / textW;
    textSize *= wr;

    float actualH = lines.length * textSize;
    if (actualH > textH) {
      textH /= actualH;
      textSize *= textH;
    }

    paint.setTextSize(textSize);
    // The glow radius equals the text size, so the white halo grows with the text.
    paint.setShadowLayer(textSize, 0, 0, Color.WHITE);

    textW = 0;
    for (String line : lines) {
      textW = Math.max(textW, TextLayout.measureWidth(line, paint));
    }

    Bitmap frameBmp = createBitmap(width, height);
    Canvas c = new Canvas(frameBmp);
    // The frame picture is stretched over the whole bitmap before the text is drawn, so the text
    // lands on top of it.
    Bitmap bubble = BitmapFactory.decodeResource(context.getResources(), EffectResources.movie1);
    c.drawBitmap(bubble, null, new Rect(0, 0, frameBmp.getWidth(), frameBmp.getHeight()), null);


    int color = getColor(effectContext);
    paint.setColor(color);

    float yStart = TextLayout.alignY(0, height, TextLayout.VerticalAlign.CENTER, paint);

    // Moves the centred baseline up by half the total line spacing so the block of lines is
    // centred as a whole.
    yStart -= 0.5f * textSize * (lines.length - 1);
    for(String line : lines) {
      float xStart = TextLayout.alignX(0, width, TextLayout.HorizontalAlign.CENTER, paint, line);
      c.drawText(line, xStart, yStart, paint);
      yStart += textSize;
    }
    return frameBmp;
  }

  @Override
  public void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    float ar = (float) w / (float) h;
    Bitmap textBmp = renderTextBitmap(context, effectContext, ar, w);

    Matrix textBmpM = new Matrix();
    textBmpM.postTranslate(-textBmp.getWidth() / 2, -textBmp.getHeight() / 2);
    // Integer division: the bitmap is rendered at the canvas width, so this ratio is 1 for any
    // canvas at least one pixel wide, and the matrix only centres the image.
    float relativeSize = textBmp.getWidth() / w;
    textBmpM.postScale(relativeSize, relativeSize);
    textBmpM.postTranslate(w / 2, h / 2);

    Paint bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bPaint.setFilterBitmap(true);
    // 128 of 255 draws the preview at about half opacity.
    bPaint.setAlpha(128);
    canvas.drawBitmap(textBmp, textBmpM, bPaint);
  }

  @Override
  public void addAnimatedLayer(Context context, VideoTimeline timeline, int begin, int duration, EffectContext effectContext) {
    float aspectRatio = timeline.getAspectRatio();

    MediaSource source = new MediaSource() {
      // Rendered on first load at the requested width and kept until release; an OutOfMemoryError
      // records a load error and leaves bitmap null, so a later load tries again.
      private Bitmap bitmap;
      @Override
      public String getKey() {
        // The key comes from this instance's identity hash, so each source gets its own key.
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap != null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int reqWidth, int reqHeight) {
        if (bitmap == null) {
          try {
            bitmap = renderTextBitmap(context, effectContext, aspectRatio, reqWidth);
          } catch (OutOfMemoryError e) {
            setError(LoadError.OUT_OF_MEMORY);
          }
        }

        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return aspectRatio;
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

    // The clip lasts half the duration, at most 5000, and fades in over 10% of that, at most 500;
    // duration 12000 gives 5000 and 500, and duration 4000 gives 2000 and 200.
    int effectD = Math.min(duration/2, 5000);
    int fade = Math.min((int)(effectD * 0.1f), 500);

    TimelineLayer smClip = timeline.addSourceClip(source, begin, effectD);
    smClip.setScaleX(1.0f);
    // Starts transparent, reaches full alpha at begin+fade and holds at 1 through
    // begin+effectD-fade.
    smClip.setAlpha(0);
    smClip.animateAlpha(begin + fade, 1f);
    smClip.animateAlpha(begin + effectD - fade, 1f);
  }

  @Override
  public FontModifier getDefaultFontModifier() {
    return FontModifier.REGULAR;
  }

  @Override
  public String getDefaultFontName() {
    return TypefaceCache.getInstance().getSerifFontName();
  }
}
