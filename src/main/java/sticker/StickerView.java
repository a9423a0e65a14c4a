/*
 * Image view that draws its sticker bitmap itself, centered and scaled to fit inside an 8 dp
 * padding. For an animated sticker it picks one frame from a sprite sheet, clips the canvas to
 * that frame and redraws every 100 ms to advance it. Static transforms are computed once per new
 * bitmap or size change.
 */
package sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Sticker;

import geometry.FloatMath;

import stickerpicker.R;

public class StickerView extends AppCompatImageView {
  /**
   * Shared by all instances and decoded once, on the first badge draw.
   */
  private static Bitmap newBadge;
  private Bitmap bitmap;
  private Matrix matrix = new Matrix();
  /**
   * Stays true for animated stickers so the frame is recomputed on every draw.
   */
  private boolean needsTransform = true;
  private boolean isNew;
  private Sticker sticker;
  private Rect clipRect = new Rect();
  /**
   * Passed to getFrameIndex as the animation's start time.
   */
  private long loadTime;
  private int padding;

  public StickerView(Context context) {
    super(context);
    init(context);
    bitmap = null;
  }

  private void init(Context context) {
    padding = (int) DensityUtils.dpToPx(context, 8);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (getWidth() == 0 || getHeight() == 0) {
      return; // nothing to do
    }

    if (bitmap == null) {
      return;
    }

    canvas.save();
    if (needsTransform) {
      matrix.reset();
      if (sticker != null && sticker instanceof AnimatedSticker) {
        AnimatedSticker animatedSticker = (AnimatedSticker) sticker;
        // Frames per sprite-sheet row; for example, a 512-wide sheet with 128-wide frames has 4,
        // so frame 6 is column 2, row 1, centered at (320, 192) when frames are 128 tall.
        int onRow = bitmap.getWidth() / animatedSticker.getFrameWidth();
        if (onRow > 0) {
          int frame = (int) animatedSticker.getFrameIndex(loadTime, true);
          int frameXIndex = frame % onRow;
          int frameYIndex = frame / onRow;
          int frameX = (int) ((frameXIndex + 0.5f) * animatedSticker.getFrameWidth());
          int frameY = (int) ((frameYIndex + 0.5f) * animatedSticker.getFrameHeight());

          float wr = getWidth() - (padding * 2);
          float hr = getHeight() - (padding * 2);
          // Fits the whole frame inside the padded area, keeping its aspect ratio.
          float scale = FloatMath.smallerOf(wr / animatedSticker.getFrameWidth(), hr / animatedSticker.getFrameHeight());
          matrix.postTranslate(-frameX, -frameY);
          matrix.postScale(scale, scale);
          matrix.postTranslate(getWidth() / 2, getHeight() / 2);

          float w = scale * animatedSticker.getFrameWidth();
          // The clip box is the scaled frame centered in the padded area, so neighbouring frames
          // of the sheet stay hidden.
          float emptyOnSide = Math.max(0, wr - w) / 2;
          int clipLeft = padding + (int) emptyOnSide;
          int clipRight = (int) Math.min(wr + padding, clipLeft + w);

          float h = scale * animatedSticker.getFrameHeight();
          float emptyOnTop = Math.max(0, hr - h) / 2;
          int clipTop = padding + (int) emptyOnTop;
          int clipBottom = (int) Math.min(hr + padding, clipTop + h);
          clipRect.set(clipLeft, clipTop, clipRight, clipBottom);

          canvas.clipRect(clipRect);
        } else {
          ReporterHolder.getReporter().logMessage("Failed to load bitmap for animated sticker: " + animatedSticker.getId());
          // A sheet narrower than one frame is reported, and the reset matrix then draws it
          // unscaled at the origin.
          needsTransform = false;
        }
      } else {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float wr = getWidth() - (padding * 2);
        float hr = getHeight() - (padding * 2);
        float scale = FloatMath.smallerOf(wr / w, hr / h);
        // The bitmap's center is moved to the origin, scaled, then moved to the view's center.
        matrix.postTranslate(-w / 2, -h / 2);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
        needsTransform = false;
      }
    }

    canvas.drawBitmap(bitmap, matrix, null);
    canvas.restore();

    // The badge is drawn after restore, so neither the clip nor the matrix applies to it.
    if (isNew && getTag() != null) {
      if (newBadge == null) {
        newBadge = BitmapFactory.decodeResource(getResources(), R.drawable.badge_new);
      }
      canvas.drawBitmap(newBadge, 4, 4, null);
    }

    if (sticker != null && sticker instanceof AnimatedSticker) {
      // Each draw posts the next invalidate, which keeps animated stickers redrawing about every
      // 100 ms.
      this.postDelayed(invalidateRunnable, 100);
    }
  }

  Runnable invalidateRunnable = new Runnable() {
    @Override
    public void run() {
      invalidate();
    }
  };

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new view size changes the fit scale, so the matrix must be rebuilt.
    needsTransform = true;
  }

  @Override
  public void setImageBitmap(Bitmap lbitmap) {
    // Stores the bitmap locally instead of handing it to ImageView; onDraw draws it and restarts
    // the animation clock from loadTime.
    bitmap = lbitmap;
    needsTransform = true;
    loadTime = System.currentTimeMillis();
    invalidate();
  }

  @Override
  public void setImageResource(int resId) {
    // Decodes the resource into the local bitmap so that onDraw handles it like a loaded bitmap.
    bitmap = BitmapFactory.decodeResource(getResources(), resId);
    needsTransform = true;
    loadTime = System.currentTimeMillis();
    invalidate();
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public void setSticker(Sticker sticker) {
    this.sticker = sticker;
  }
}
