/*
 * Supplies the bitmap of one top image of a slide, picked by slide and image index, to the video
 * timeline. The cache key is built once from the image path and crop. getAspectRatio answers from
 * the loaded bitmap, the crop bounds, a sticker bitmap it loads and keeps, or ImageSizes, in that
 * order. loadBitmap loads at most once and then crops; release recycles the bitmap, so the next
 * load starts over.
 */
package app.slideshow.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import app.imaging.LoadError;
import com.ixneren.common.android.ImageSizes;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.slideshow.SlideRenderer;
import com.ixneren.slideshow.SlideshowFiles;
import com.ixneren.slideshow.StickerBitmaps;
import com.ixneren.slideshow.model.Slideshow;

/**
 * A source for a single top image of a slide.
 */
public class ImageBitmapSource extends MediaSource {

  private String cachePath;
  private Slideshow slideshow;
  private Bitmap bitmap;
  private String cacheKey;

  private int slideIndex;
  private int imageIndex;

  /**
   * Adding the crop's string form to the key gives two crops of the same file distinct keys.
   */
  public ImageBitmapSource(Slideshow slideshow, String cachePath, int slideIndex, int imageIndex) {
    this.slideshow = slideshow;
    this.cachePath = cachePath;
    this.slideIndex = slideIndex;
    this.imageIndex = imageIndex;
    Image image = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);
    cacheKey = "slide-image:" + image.getEffectivePath();
    if (image.hasCrop()) {
      cacheKey += "/" + image.getCrop().toString();
    }
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    return cacheKey;
  }

  @Override
  public float getAspectRatio(Context context) {
    if (bitmap != null) {
      return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    Image image = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);

    if (image.hasCrop()) {
      RectF bounds = image.getCrop().getGeneralPath().getBounds();
      return bounds.width() / bounds.height();
    }

    if (StickerBitmaps.isStaticSticker(image.getEffectivePath())
        || StickerBitmaps.isAnimatedSticker(image.getEffectivePath())) {
      //stickers are loaded to read their aspect ratio
      bitmap = StickerBitmaps.loadStickerBitmap(context, image.getEffectivePath(), 0, 0, null);
      // The sticker bitmap stays in the field, so isLoaded becomes true and loadBitmap returns it
      // as loaded here, with no size suggestion or crop applied.
      return (float) bitmap.getWidth() / bitmap.getHeight();
    }
    return ImageSizes.getAspectRatio(image.getEffectivePath());
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public Bitmap loadBitmap(Context context, int widthSuggestion, int heightSuggestion) {
    if (bitmap != null) {
      return bitmap;
    }
    Image image = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);
    String slideDir = SlideshowFiles.getSlideshowDir(context, cachePath);
    try {
      // Asks the loader for twice the suggested width, passing the image's width ratio and the
      // slide directory; the crop is applied to the result afterwards.
      bitmap = StickerBitmaps.loadStickerBitmap(context, image.getEffectivePath(),
          widthSuggestion * 2,
          image.getWidthRatio(),
          slideDir);
      if (image.hasCrop()) {
        bitmap = SlideRenderer.cropBitmap(bitmap, image);
      }
    } catch (OutOfMemoryError e) {
      setError(LoadError.OUT_OF_MEMORY);
    }
    return bitmap;
  }

  @Override
  public void release(Context context) {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }
}
