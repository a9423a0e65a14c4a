/*
 * Removes red-eye where the user taps: a single-finger tap, not a drag, is mapped from screen to
 * image pixels, and a circular patch around it has its strongly red pixels toned down on a working
 * bitmap that the plugin draws over the screen. Each tap that changes at least one pixel stores an
 * undo snapshot of the working bitmap and marks the plugin changed. Undo restores either the
 * unedited image or a cached snapshot into that same bitmap. applyChanges copies the working
 * bitmap onto the image, so editBitmap and editCanvas must exist, which holds between onStart and
 * onStop.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapCallback;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import geometry.PointD;
import res.LayoutIds;

public class PluginRedEye extends EditorPlugin implements Proguard.KeepMethods {
  private Paint circlePaint;
  private Paint bitmapPaint;
  /**
   * Image-sized working bitmap that taps edit; created in onStart and dropped in onStop.
   */
  private Bitmap editBitmap;
  private Canvas editCanvas;
  /**
   * Distance in pixels, 8dp, that a finger may travel from the down point before the gesture
   * counts as a drag.
   */
  private float touchSlop;

  /**
   * Reused on each draw to hold the image-to-screen transform.
   */
  private Matrix screenMatrix = new Matrix();
  /**
   * Scratch pair reused to map the tap position from screen to image pixels in place.
   */
  private float[] touchPoint = new float[2];
  /**
   * Set by a move past the slop and cleared on the next up, so that up is swallowed without
   * correcting anything.
   */
  private boolean dragged = false;
  private PointD downPoint = new PointD();

  /**
   * Takes the tap in image pixels and draws the corrected patch onto the given canvas at the same
   * place it was cut from.
   */
  private void drawCorrectedEyeOnOriginalImage(Canvas imageCanvas, float x, float y) {
    // The radius is 48dp on screen, converted to image pixels and capped at half the shorter image
    // side. The patch is a 2*size square around
    // the tap, shifted to stay inside the image. For example, with width 1000, size 60 and a tap
    // at x=980, x becomes 920 and then 880, so the patch ends at 1000.
    int size = (int) (DensityUtils.dpToPx(getContext(), 48) / getImageScale());
    size = Math.min(size, Math.min(getImageBitmap().getWidth(), getImageBitmap().getHeight()) / 2);
    // An image under 2 pixels on its shorter side gives size 0, and then there is no patch to
    // correct.
    if (size < 1) {
      return;
    }
    x = (int) Math.max(0, x - size);
    if (x + 2*size > getImageBitmap().getWidth()) {
      x = getImageBitmap().getWidth() - 2*size;
    }
    y = (int) Math.max(0, y - size);
    if (y + 2*size > getImageBitmap().getHeight()) {
      y = getImageBitmap().getHeight() - 2*size;
    }
    
    // The patch is cut from the image bitmap, not from editBitmap, so each tap works on unedited
    // pixels.
    Bitmap patchBitmap = Bitmap.createBitmap(getImageBitmap(), (int)x, (int)y, 2*size, 2*size);
    
    Rect srcRect = new Rect(0, 0, patchBitmap.getWidth(), patchBitmap.getHeight());
    
    Bitmap resultBitmap = Bitmap.createBitmap(2*size, 2*size, Bitmap.Config.ARGB_8888);

    // Keep only the circular area of the patch (SRC_IN over a filled circle)
    Canvas canvas = new Canvas(resultBitmap);
    // Only the circle's alpha matters here: SRC_IN then keeps patch pixels inside it and leaves
    // the corners fully transparent, which reducePixelRedIntensity skips.
    canvas.drawCircle(size, size, size, circlePaint);
    canvas.drawBitmap(patchBitmap, srcRect, srcRect, bitmapPaint);
    
    // Nothing is drawn, saved or marked when no pixel passes the red test, so a tap away from an
    // eye leaves no undo step.
    if (reduceRedIntensity(resultBitmap)) {
      // Drawn with default blending, so the transparent corners keep what is already on the
      // canvas.
      imageCanvas.drawBitmap(resultBitmap, x, y, null);
      saveUndoState(editBitmap);
      setChanged(true);
    }
  }
  
  /**
   * Replaces red with the mean of green and blue when red is more than 2.2 times that mean. For
   * example (r,g,b) = (200,40,60) gives mean 50 and ratio 4, so red becomes 50, while (100,60,60)
   * gives about 1.67 and is kept. With green and blue both 0 the float division gives infinity for
   * any red above 0, so red drops to 0, and NaN for black, which fails the test.
   */
  private int reducePixelRedIntensity(int inPixel) {
    int alpha = Color.alpha(inPixel);
    int red = Color.red(inPixel);
    int green = Color.green(inPixel);
    int blue = Color.blue(inPixel);
    
    if (alpha == 0) return inPixel;
    
    int newRed = (green+blue)/2;
    float ratio = ((float)red) / ((float)newRed);
    
    if (ratio > 2.2f) {
      return Color.argb(alpha, newRed, green, blue);
    } else {
      return inPixel;
    }
  }
    
  /**
   * Reads all pixels into one array, rewrites them in place and writes them back only if some
   * pixel changed; returns whether one did.
   */
  private boolean reduceRedIntensity(Bitmap bitmap) {
    int numPixels = bitmap.getHeight() * bitmap.getWidth();
    int[] pixels = new int[numPixels];
    
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    
    boolean changed = false;
    
    for (int i = 0; i < numPixels; i++) {
      int newPixelValue = reducePixelRedIntensity(pixels[i]);
      
      if (pixels[i] != newPixelValue) {
        pixels[i] = newPixelValue;
        changed = true;
      }
    }
    
    if (changed) {
      bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
    
    return changed;
  }

  /**
   * Draws the working bitmap at the origin with no scaling, pixel for pixel over the image bitmap.
   */
  public void applyChanges() {
    Bitmap imageBitmap = getImageBitmap();
    Canvas imageCanvas = new Canvas(imageBitmap);
    
    imageCanvas.drawBitmap(editBitmap, 0, 0, null);
  }

  @Override
  public View createToolbar() {
    LayoutInflater inflater = getLayoutInflater();

    return inflater.inflate(LayoutIds.red_eye_toolbar, null);
  }

  @Override
  public boolean hasChanges() {
    return super.hasChanges();
  }

  @Override
  public void onCreate() {
    Context context = getContext();
    bitmapPaint = new Paint();
    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    
    circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setStyle(Paint.Style.FILL);
    circlePaint.setColor(0xFFFF0000);
    
    touchSlop = DensityUtils.dpToPx(context, 8);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Refreshed on each draw so the working bitmap follows the current image-to-screen mapping.
    setImageToScreenMatrix(screenMatrix);
    canvas.drawBitmap(editBitmap, screenMatrix, null);
  }

  @Override
  public void onRestoreUndoState(UndoState undoState) {
    // The initial state means no taps: the working bitmap is reset to the image and the plugin
    // reports no changes.
    if (undoState instanceof UndoManager.InitialPluginState) {
      // Clearing to transparent first keeps the redraw from blending over the previous contents.
      editBitmap.eraseColor(0x00000000);
      editCanvas.drawBitmap(getImageBitmap(), 0,0,null);
      setChanged(false);
      invalidate();
    } else {
      // Any other state is read as an ImageState whose cached bitmap, delivered through the
      // callback, replaces the working contents; a null result leaves them as they are.
      getBitmapFromCache(((ImageState)undoState).getBitmapId(), new BitmapCallback() {
            @Override
            public void onResult(Object result) {
              applyBitmap((Bitmap)result);
            }
            
            public void applyBitmap(Bitmap bitmap) {
              if (bitmap == null) {
                return;
              }
              
              editBitmap.eraseColor(0x00000000);
              editCanvas.drawBitmap(bitmap, 0,0,null);
              setChanged(true);
              invalidate();
            }
          });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    editBitmap = createImageSizeBitmap();
    editCanvas = new Canvas(editBitmap);
    
    setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
  }

  @Override
  public void onStop() {
    editCanvas = null;
    editBitmap = null;

    super.onStop();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();

    // Maps screen touch positions into image pixels.
    Matrix bitmapToScreenMatrix = getPluginServices().getScreenToBitmapMapping();
    
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        downPoint.set(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
        // A finger that moved too far is a drag, not a tap on an eye
        if (Math.abs(downPoint.x-event.getX()) > touchSlop ||
            Math.abs(downPoint.y-event.getY()) > touchSlop) {
          dragged = true;
        }
        break;
      case MotionEvent.ACTION_UP:
        // A drag ends with nothing drawn, and the flag is cleared for the next gesture.
        if (dragged) {
          dragged = false;
          return true;
        }
        
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        
        // Converts the tap in place so the patch is cut at the matching image position.
        bitmapToScreenMatrix.mapPoints(touchPoint);
        drawCorrectedEyeOnOriginalImage(editCanvas, touchPoint[0], touchPoint[1]);
        
        invalidate();
        
        return true;
    }
    
    return false;
  }
}
