/*
 * Renders a collage into a new square ARGB bitmap in layers: the fill colour, then the
 * background's colour and its tiled, darkened texture, then each layout hole's image clipped to
 * the hole and to the style's outline, then the floating images. Layout coordinates live in a
 * 512-unit square and are scaled to the output size. Hole images are centre-cropped, and floating
 * images are placed by ratios of the size. Files are decoded with a power-of-two sample size, and
 * any image whose file does not decode is skipped.
 */
package collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import collagestyle.AssetUriResolver;
import collagestyle.BackgroundPattern;
import collagestyle.BackgroundTexture;
import collagestyle.CollageStyle;
import collagestyle.Shape;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.prinetro.model.Background;
import com.ixneren.common.android.prinetro.model.Collage;
import com.ixneren.common.android.prinetro.model.Hole;
import com.ixneren.common.android.prinetro.model.Layout;

import java.io.File;
import java.util.List;

/**
 * Draws a collage into a square bitmap: the background (colour, then the tiled texture), each
 * hole's image cropped to fill the hole (shrunk by the area factor, cut to the style's outline),
 * and the floating images that are image files on top. Images that can't be decoded are left out.
 */
public class CollageRenderer {
  /**
   * Side of the layout coordinate space; scale = size / 512 maps it to pixels, e.g. a size of 1024
   * gives a scale of 2.
   */
  private static final float LAYOUT_SIZE = 512f;

  /**
   * @param size            width and height of the result, in pixels.
   * @param backgroundColor the colour under everything.
   */
  public Bitmap renderCollage(Context context, Collage collage, int size, int backgroundColor, Object unused1,
                              LayoutProvider layouts, StyleProvider styles, Object unused2,
                              BackgroundProvider backgrounds, AssetUriResolver assetUriResolver, Object unused3) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(backgroundColor);
    float scale = size / LAYOUT_SIZE;

    // Without a StyleProvider the style is null, which removes both the background colour fallback
    // and the hole outline.
    CollageStyle style = styles == null ? null : styles.getDefaultStyle();
    drawBackground(context, canvas, collage.getBackground(), style, backgrounds);

    // An unknown layout id gives null and skips all hole images, but the floating images are still
    // drawn.
    Layout layout = layouts.getLayout(collage.getLayoutId());
    List<Image> images = collage.getHoleImages();
    if (layout != null) {
      List<Hole> holes = layout.getHoles();
      // Holes and images are paired by index up to the shorter list, so extra images and unfilled
      // holes are ignored.
      for (int i = 0; i < holes.size() && i < images.size(); i++) {
        drawHoleImage(canvas, holes.get(i), images.get(i), scale, collage.getAreaShrinkFactor(), style);
      }
    }

    for (Image image : collage.getFloatingImages()) {
      drawFloatingImage(canvas, image, size);
    }
    return bitmap;
  }

  public Bitmap renderBitmap(Context context, Collage collage, int size, int backgroundColor, Object unused1,
                             LayoutProvider layouts, StyleProvider styles, Object unused2,
                             BackgroundProvider backgrounds, AssetUriResolver assetUriResolver, Object unused3) {
    return renderCollage(context, collage, size, backgroundColor, unused1, layouts, styles, unused2, backgrounds,
        assetUriResolver, unused3);
  }

  private void drawBackground(Context context, Canvas canvas, Background background, CollageStyle style,
                              BackgroundProvider backgrounds) {
    if (background == null) {
      return;
    }
    // The background's own colour wins; 0 counts as unset and falls back to the style's colour,
    // and a final 0 draws nothing.
    int color = background.getColor() != 0 ? background.getColor() : style != null ? style.getBackgroundColor() : 0;
    if (color != 0) {
      canvas.drawColor(color);
    }
    BackgroundPattern pattern = backgrounds == null || background.getPatternId() == null ? null
        : backgrounds.getPattern(background.getPatternId());
    // Only textures are drawn; any other pattern type, or an unknown id, leaves just the colour.
    if (pattern instanceof BackgroundTexture) {
      BackgroundTexture texture = (BackgroundTexture) pattern;
      Bitmap tile = BitmapFactory.decodeResource(context.getResources(), texture.getDrawableId());
      if (tile != null) {
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        canvas.drawPaint(paint);
        // darkening becomes black at that alpha over the whole canvas, e.g. 0.3 gives alpha 76.
        canvas.drawColor(Color.argb((int) (texture.getDarkening() * 255), 0, 0, 0));
      }
    }
  }

  private void drawHoleImage(Canvas canvas, Hole hole, Image image, float scale, float shrink, CollageStyle style) {
    // LAYOUT_SIZE * scale equals size, so hole images are decoded near the full output size.
    Bitmap source = decode(image.getPath(), (int) (LAYOUT_SIZE * scale));
    if (source == null) {
      return;
    }
    RectF bounds = new RectF();
    hole.getPath().computeBounds(bounds, true);
    Matrix toCanvas = new Matrix();
    // The hole shrinks around its own centre in layout units before scaling to pixels, e.g. shrink
    // 0.9 turns a 200-unit hole into 180 units, which is 360 px at scale 2.
    toCanvas.setScale(shrink, shrink, bounds.centerX(), bounds.centerY());
    toCanvas.postScale(scale, scale);
    Path clip = new Path();
    hole.getPath().transform(toCanvas, clip);
    RectF target = new RectF();
    clip.computeBounds(target, true);

    if (style instanceof Shape && ((Shape) style).getPath() != null) {
      // The style's outline is given in unit coordinates; it is stretched over the hole.
      Matrix toHole = new Matrix();
      toHole.setScale(target.width(), target.height());
      toHole.postTranslate(target.left, target.top);
      Path outline = new Path();
      ((Shape) style).getPath().transform(toHole, outline);
      // INTERSECT keeps only the area inside both the hole and the outline, so a rounded outline
      // trims the hole's corners.
      clip.op(outline, Path.Op.INTERSECT);
    }

    // save and restore keep this image's clip and rotation from affecting the later draws.
    canvas.save();
    canvas.clipPath(clip);
    // The clip is set before rotating, so the hole stays upright while the image turns about the
    // hole's centre.
    canvas.rotate(image.getRotate(), target.centerX(), target.centerY());
    // Centre crop: the image covers the hole's bounds.
    float coverScale = Math.max(target.width() / source.getWidth(), target.height() / source.getHeight());
    Matrix m = new Matrix();
    // The image centre is moved to the origin, scaled, then moved to the hole centre; e.g. a
    // 400x300 source in a 200x200 hole gets max(0.5, 0.667) = 0.667, which makes it about 267 px
    // wide with its sides clipped.
    m.setTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
    m.postScale(coverScale, coverScale);
    m.postTranslate(target.centerX(), target.centerY());
    canvas.drawBitmap(source, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    canvas.restore();
  }

  private void drawFloatingImage(Canvas canvas, Image image, int size) {
    Bitmap source = decode(image.getPath(), size);
    if (source == null) {
      return;
    }
    // The width is a fraction of the output size, and the same scale sets the height, so the
    // aspect ratio is kept.
    float width = image.getWidthRatio() * size;
    float imageScale = width / source.getWidth();
    Matrix m = new Matrix();
    m.setTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
    // Mirroring and rotation happen while the image centre sits at the origin, so both act about
    // that centre before the move to the centre ratios.
    m.postScale(image.isMirrored() ? -imageScale : imageScale, imageScale);
    m.postRotate(image.getRotate());
    m.postTranslate(image.getCenterXRatio() * size, image.getCenterYRatio() * size);
    canvas.drawBitmap(source, m, new Paint(Paint.FILTER_BITMAP_FLAG));
  }

  /**
   * Decodes a file at about the given size; null for anything that is not a readable image file.
   */
  private static Bitmap decode(String path, int targetSize) {
    if (path == null || !new File(path).isFile()) {
      return null;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass reads only the dimensions, so a sample size can be chosen without allocating
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int sample = 1;
    // The sample doubles while both halved sides stay at least targetSize, e.g. 4000x3000 with a
    // target of 1000 stops at 2 (2000x1500), because 4 would give a height of 750.
    while (options.outWidth / (sample * 2) >= targetSize && options.outHeight / (sample * 2) >= targetSize) {
      sample *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    return BitmapFactory.decodeFile(path, options);
  }
}
