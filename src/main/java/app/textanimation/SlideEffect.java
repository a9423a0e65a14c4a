/*
 * Base for title effects: each subclass draws a still preview onto a canvas and adds animated
 * layers to a video timeline. The helpers here allocate bitmaps, split lines, resolve colour and
 * choose fonts for the subclasses. drawLayers renders timeline objects at their start frame using
 * frame coordinates in which x runs -1..1 across the width and y runs from 1/ar at the top to
 * -1/ar at the bottom. The font rules are the same for a Paint and a TextSpec.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import geometry.FloatMath;
import geometry.Point2;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.List;

/**
 * An effect that can be applied on a slide title.
 */
public abstract class SlideEffect {
  /**
   * Shared by every drawLayers call to build tilt matrices; save and restore around each rotation
   * leave the camera unchanged between uses.
   */
  private static Camera camera = new Camera();
  private static Matrix cameraMatrix = new Matrix();

  private String name;
  private int position;

  public SlideEffect(String name, int position) {
    this.name = name;
    this.position = position;
  }

  static Bitmap createBitmap(int width, int height) {
    // Each side is clamped to at least 1, because Bitmap.createBitmap rejects zero sizes, as an
    // empty text block would give.
    return Bitmap.createBitmap(FloatMath.max(width, 1), FloatMath.max(height, 1), Bitmap.Config.ARGB_8888);
  }

  private Paint createTitlePaint(Context context, SlideTitle title, float textSize, int defaultColor) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(resolveColor(title, defaultColor));
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(textSize);
    paint.setTypeface(loadTypeface(context, title));

    return paint;
  }

  static void drawLayers(Context context, Canvas canvas, List<VideoObject> layers) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    float fw = w;
    float fh = h;

    float ar = fw / fh;

    Matrix videoObjectMatrix = new Matrix();
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    for (VideoObject videoObject : layers) {
      // Every value is sampled at the object's start frame, so the canvas shows its first state;
      // objects with opacity 0 or less are skipped without loading their bitmap.
      float opacity = videoObject.getAlphaAt(videoObject.getStartFrame());

      if (opacity > 0) {
        Bitmap videoObjectBitmap = videoObject.getSource().loadBitmap(context, w, h);
        videoObjectMatrix.reset();
        // Order matters: the bitmap is centred on the origin, scaled, rotated about Z and tilted
        // by the camera, then translated last, so every transform acts about its centre.
        videoObjectMatrix.postTranslate(-videoObjectBitmap.getWidth() * 0.5f, -videoObjectBitmap.getHeight() * 0.5f);
        // A horizontal scale of 1 makes the bitmap span the full canvas width.
        float relSize = videoObject.getScaleXAt(videoObject.getStartFrame()) * fw / (float) videoObjectBitmap.getWidth();
        videoObjectMatrix.postScale(relSize, relSize);
        videoObjectMatrix.postRotate(videoObject.getRotationZAt(videoObject.getStartFrame()));


        float rotX = videoObject.getRotationXAt(videoObject.getStartFrame());
        if (rotX != 0) {
          camera.save();
          camera.rotateX(rotX);
          camera.getMatrix(cameraMatrix);
          camera.restore();
          videoObjectMatrix.postConcat(cameraMatrix);
        }
        float rotY = videoObject.getRotationYAt(videoObject.getStartFrame());
        if (rotY != 0) {
          camera.save();
          camera.rotateY(rotY);
          camera.getMatrix(cameraMatrix);
          camera.restore();
          videoObjectMatrix.postConcat(cameraMatrix);
        }

        Point2 actualPos = videoObject.getPositionAt(videoObject.getStartFrame());
        // Maps frame coordinates to pixels: on a 1600x900 canvas (1/ar = 0.5625), position (0.5,
        // 0.28125) lands at pixel (1200, 225).
        videoObjectMatrix.postTranslate(FloatMath.map(-1, 1, actualPos.x, 0, fw), FloatMath.map(1/ar, -1/ar, actualPos.y, 0, fh));

        // Opacity 0..1 becomes paint alpha 0..255.
        paint.setAlpha((int)(opacity * 255));
        canvas.drawBitmap(videoObjectBitmap, videoObjectMatrix, paint);
      }
    }
  }

  /**
   * Renders the effect's preview.
   * @param context the app's context.
   * @param canvas the {@link Canvas} to draw on.
   * @param effectContext the effect's context.
   */
  public abstract void drawPreview(Context context, Canvas canvas, EffectContext effectContext);

  public abstract void addAnimatedLayer(Context context, VideoTimeline timeline, int begin, int duration, EffectContext effectContext);

  // Scans the columns from both sides for fully opaque pixels.
  static int[] findContentBounds(Bitmap bmp) {
    int w = bmp.getWidth();
    int h = bmp.getHeight();

    int[] buffer = new int[w * h];
    bmp.getPixels(buffer, 0, w, 0, 0, w, h);

    boolean q =  false;
    int c = 0;
    // The left scan stops after the first column that holds a pixel with alpha 0xff; c has already
    // moved past that column, hence c - 1.
    while(c < w && !q) {
      for (int y = 0; y < h && !q; y++) {
        q |= (buffer[y * w + c] & 0xff000000) == 0xff000000;
      }
      c++;
    }
    int left = q ? c - 1 : c;
    q = false;
    c = w-1;

    // The right scan never goes past left. With width 10 and opaque pixels only in column 3 the
    // result is {3, 3}; with no opaque pixel it is {w, w - 1}.
    while(c > left && !q) {
      for (int y = 0; y < h && !q; y++) {
        q |= (buffer[y * w + c] & 0xff000000) == 0xff000000;
      }
      c--;
    }
    int right = q ? c + 1 : c;
    return new int[] {left, right};
  }

  static String[] splitLines(SlideTitle title) {
    String[] lines = TextLayout.splitLines(title.getText());
    for(int i = 0; i < lines.length; i++) {
      lines[i] = lines[i].trim();
    }

    return lines;
  }

  Paint createEffectPaint(Context context, EffectContext effectContext, float textSize) {
    return createTitlePaint(context, effectContext.getTitle(), textSize, effectContext.getDefaultColor());
  }

  int getMaxTextureSize() {
    // Fixed texture size that subclasses may override; SubtitleEffect sizes its layout from it.
    return 1024;
  }

  int getColor(EffectContext effectContext) {
    return resolveColor(effectContext.getTitle(), effectContext.getDefaultColor());
  }

  int resolveColor(SlideTitle title, int defaultColor) {
    int color = title.getColor();
    // A colour of 0 (fully transparent black) counts as unset and falls back to the default, so it
    // cannot be chosen as a title colour.
    if (color == 0) {
      color = defaultColor;
    }

    return color;
  }

  public FontModifier getDefaultFontModifier() {
    return FontModifier.BOLD;
  }

  public String getDefaultFontName() {
    return TypefaceCache.getInstance().getDefaultFontName();
  }

  int getPosition() {
    return position;
  }

  public String getName() {
    return name;
  }

  Typeface loadTypeface(Context context, SlideTitle title){

    String defaultFontName = getDefaultFontName();
    FontModifier modifier = getDefaultFontModifier();

    // A title font replaces the effect's default; if the title gives no modifier, REGULAR is used
    // rather than the effect's default modifier.
    if (title.getFontName() != null) {
      defaultFontName = title.getFontName();
      modifier = FontModifier.REGULAR;
      if (title.getFontModifier() != null) {
        modifier = title.getFontModifier();
      }
    }

    return TypefaceCache.getInstance().getTypeface(defaultFontName, modifier);
  }

  void applyFont(TextSpec textSpec, SlideTitle title) {
    String defaultFontName = getDefaultFontName();
    FontModifier modifier = getDefaultFontModifier();

    if (title.getFontName() != null) {
      defaultFontName = title.getFontName();
      modifier = FontModifier.REGULAR;
      if (title.getFontModifier() != null) {
        modifier = title.getFontModifier();
      }
    }

    // Same choice as loadTypeface, written onto the TextSpec instead of a Typeface.
    textSpec.setFontName(defaultFontName);
    textSpec.setFontModifier(modifier);
  }
}
