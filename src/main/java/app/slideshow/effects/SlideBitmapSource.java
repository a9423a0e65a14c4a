/*
 * Renders a whole slide, or the overlay slide for index -1, into one bitmap for the video
 * timeline. loadBitmap is synchronized and renders only once. It shrinks the width on low-memory
 * devices, caps it, and after an out-of-memory result retries once at three quarters of that
 * width. release recycles the bitmap, so a later load renders again. showFooter and showTitles
 * choose whether the renderer draws background and foreground, and only take effect if set before
 * a load.
 */
package app.slideshow.effects;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import app.imaging.ImageLoadResult;
import app.imaging.LoadError;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.slideshow.AspectRatio;
import com.ixneren.slideshow.SlideRenderer;
import com.ixneren.slideshow.SlideshowFiles;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import geometry.Interpolation;

/**
 * Renders a slide into a single bitmap.
 */
public class SlideBitmapSource extends MediaSource {
  private static final String LOG_TAG = "q";

  private String cachePath;
  private Slideshow slideshow;
  private Bitmap bitmap;
  private String cacheKey;

  // -1 for overlay
  // will clamp if out of range
  private int slideIndex;

  private boolean showTitles = true;

  private boolean showFooter = true;

  /**
   * Shared by all instances; 0 means the device memory has not been read yet.
   */
  private static float memoryScale = 0;

  /**
   * @param slideIndex Can be -1 for the overlay slide.
   */
  public SlideBitmapSource(Slideshow slideshow, String cachePath, int slideIndex) {
    // -1 is accepted for the overlay; any other value must be a valid slide index when
    // constructed.
    if (slideIndex < -1 || slideIndex >= slideshow.size()) {
      throw new IllegalArgumentException("Bad slide position " + slideIndex + " should be 0-" + (slideshow.size() - 1));
    }
    this.slideshow = slideshow;
    this.cachePath = cachePath;
    this.slideIndex = slideIndex;
    cacheKey = "slide:" + cachePath + ":" + slideIndex;
  }

  /**
   * Caps the width at tolerance, then lowers it further if the implied height (width / ratio)
   * would exceed tolerance, e.g. 2048 wide at ratio 0.5 implies 4096 high, so the width becomes
   * 1024.
   */
  private int clampDimension(int dimension, AspectRatio ratio, int tolerance) {
    float d = Math.min(tolerance, dimension);
    float ar = ratio.getRatio();
    float maxt = tolerance;
    if (d / ar > maxt) {
      d = ar * maxt;
    }
    return (int) d;
  }

  private static float getMemoryScale(final Context context) {
    if (memoryScale == 0) {
      memoryScale = 1;

      //handle devices with low memory
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);

      // Devices with at most 512 MB of total memory render at 0.6 of the width, those up to 1024
      // MB at 0.8, and others at full width.
      final int totalMemoryMB = (int) (memoryInfo.totalMem / 1024 / 1024);

      if (totalMemoryMB <= 512) {
        memoryScale = 0.6f;
      } else if (totalMemoryMB <= 1024) {
        memoryScale = 0.8f;
      }
    }
    return memoryScale;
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
    return AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public synchronized Bitmap loadBitmap(Context context, int width, int height) {
    if (bitmap != null) {
      return bitmap;
    }

    Slide slide;
    if (slideIndex == -1) {
      slide = slideshow.getOverlaySlide();
    } else {
      // Re-clamps against the current slide count and stores the clamped value in the field.
      slideIndex = Interpolation.clampInt(slideIndex, 0, slideshow.size() - 1);

      slide = slideshow.getSlide(slideIndex);
    }
    String slideDir = SlideshowFiles.getSlideshowDir(context, cachePath);

    // Only widths over 640 are reduced, e.g. 1080 on a 0.8 device becomes 864; clampDimension then
    // keeps both width and implied height within 2048.
    if (width > 640) {
      width *= getMemoryScale(context);
    }
    AspectRatio ar = AspectRatio.fromId(slideshow.getAspectRatioId());
    width = clampDimension(width, ar, 2048);

    boolean retry = false;
    try {
      ImageLoadResult result = SlideRenderer.renderSlide(context, slideDir, slide, width, ar,
          showFooter ? SlideRenderer.BackgroundMode.SHOW : SlideRenderer.BackgroundMode.DO_NOT_SHOW,
          showTitles ? SlideRenderer.ForegroundMode.SHOW : SlideRenderer.ForegroundMode.DO_NOT_SHOW,
          SlideRenderer.StickerMode.DO_NOT_SHOW,
          SlideRenderer.TitleMode.DO_NOT_SHOW, 0,
          slideshow.getThemeColor());
      if (result.isError()) {
        // An out-of-memory result or exception leads to one retry; any other error is recorded and
        // bitmap stays null.
        if (result.getError() == LoadError.OUT_OF_MEMORY) {
          //we'll retry with a smaller image
          retry = true;
        } else {
          setError(result.getError());
        }
      } else {
        bitmap = result.getBitmap();
      }
    } catch (OutOfMemoryError e) {
      Logger2.error(LOG_TAG, "got oom: ", e);
      retry = true;
    }

    if (retry) {
      //we try with 0.75 of the original width if we get out of memory
      width *= 0.75f;

      ImageLoadResult result = SlideRenderer.renderSlide(context, slideDir, slide, width, ar,
          showFooter ? SlideRenderer.BackgroundMode.SHOW : SlideRenderer.BackgroundMode.DO_NOT_SHOW,
          showTitles ? SlideRenderer.ForegroundMode.SHOW : SlideRenderer.ForegroundMode.DO_NOT_SHOW,
          SlideRenderer.StickerMode.DO_NOT_SHOW,
          SlideRenderer.TitleMode.DO_NOT_SHOW, 0,
          slideshow.getThemeColor());

      if (result.isError()) {
        setError(result.getError());
      } else {
        bitmap = result.getBitmap();
      }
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

  /**
   * Makes a copy of this bitmap source with the footer hidden.
   */
  public SlideBitmapSource copy() {
    // The copy has no bitmap and default settings apart from showFooter, so it renders on its own
    // first load without the background.
    SlideBitmapSource copy = new SlideBitmapSource(slideshow, cachePath, slideIndex);
    copy.setShowFooter(false);
    return copy;
  }

  public boolean getShowTitles() {
    return showTitles;
  }

  public boolean hasTopImages() {
    Slide slide = slideIndex == -1 ? slideshow.getOverlaySlide() : slideshow.getSlide(slideIndex);
    // A null or empty top-image list gives false.
    return slide.getTopImages() != null && !slide.getTopImages().isEmpty();
  }

  public void setShowFooter(boolean showFooter) {
    this.showFooter = showFooter;
  }

  public void setShowTitles(boolean showTitles) {
    this.showTitles = showTitles;
  }
}
