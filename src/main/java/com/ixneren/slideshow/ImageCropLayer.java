/*
 * Provides an editing tool that lets the user set an image's crop, either with a rectangle dragged
 * by four corner handles or with a fixed shape centered in the view. A background thread loads the
 * bitmap, then posts it to the UI thread, which fits the crop rectangle. Drawing places the bitmap
 * so that its normalized point (imageCenterX, imageCenterY) sits at the center of the image rect,
 * scaled by bitmapScale and turned by imageRotation. Pinch, pan and rotate gestures are previewed
 * live in onDrawTool and folded into that state in onGestureEnd. buildCrop turns the on-screen
 * state back into a Crop with a unit-width path and normalized image coordinates.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.RotationScaleGestureDetector;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;

import geometry.Interpolation;
import geometry.Point2;

/**
 * A tool for setting an image's crop
 */
public class ImageCropLayer extends SlideEditTool implements RotationScaleGestureDetector.OnGestureListener {
  private Image image;
  private PathData shape;
  private RotationScaleGestureDetector gestureDetector;
  /**
   * Becomes true after a shape change, a handle drag or a gesture that had an effect; setImage
   * resets it, and isActive returns it.
   */
  private boolean changed = false;

  /**
   * These are placeholders until the loader posts the real bitmap size, and buildCrop divides by
   * them.
   */
  private int bitmapWidth = 100;
  private int bitmapHeight = 100;

  /**
   * On-screen width of the crop shape, in pixels.
   */
  private float shapeScale;
  /**
   * Screen pixels per bitmap pixel.
   */
  private float bitmapScale;
  /**
   * The normalized bitmap point (0 to 1) that is drawn at the center of the image rect.
   */
  private float imageCenterX;
  private float imageCenterY;
  private float imageRotation;

  private boolean isRectangular;

  /**
   * The crop rectangle, in view pixels; it is only used when the shape is rectangular.
   */
  private float cropLeft;
  private float cropRight;
  private float cropTop;
  private float cropBottom;

  ImageCropLayer(SlideEditView slideEditView) {
    super(slideEditView);
    Context context = getContext();
    gestureDetector = new RotationScaleGestureDetector(getContext(), this);
    // The paints are declared below, but as instance fields they are initialized before this
    // constructor body runs, so they already exist here.
    bitmapPaint.setFilterBitmap(true);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(0xB0333333);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(DensityUtils.dpToPx(context, 1f));

    strokePaint.setColor(0xFFFFFFFF);
    float dashWidth = DensityUtils.dpToPx(context, 6f);
    strokePaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashWidth}, 0));

    for (int i = 0; i < handles.length; i++) {
      handles[i] = new Point2();
    }
    handlePaint.setStyle(Paint.Style.FILL);

    // Sets both the drawn size of a handle and half the side of its square touch area.
    handleRadius = DensityUtils.dpToPx(context, 24f);
    accentColor = ThemeUtils.getAccentColor(context);
  }

  private class BitmapLoader extends Thread {

    @Override
    public void run() {
      // The thumbnail is asked for at the view's shorter side. If it loads as null, nothing is
      // posted, so drawing shows no image and onTouch keeps returning false.
      final Bitmap loadedBitmap = VideoThumbnails.loadThumbnail(getContext(), image,
          Math.min(getWidth(), getHeight()), view.getDocumentPath()).getBitmap();

      if (loadedBitmap == null) {
        return;
      }

      // Drawing and touches read this state, so it changes on the UI thread.
      view.post(new Runnable() {
        @Override
        public void run() {
          bitmap = loadedBitmap;


          bitmapWidth = bitmap.getWidth();
          bitmapHeight = bitmap.getHeight();

          // resetCropRect divides by the bitmap's size, so it must run only after the bitmap has
          // been assigned.
          resetCropRect();
          invalidateLater();
        }
      });
    }
  }

  private Bitmap bitmap = null;
  private Matrix matrix = new Matrix();
  float[] tmpPoint = new float[2];
  private Paint bitmapPaint = new Paint();
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path outlinePath = new Path();
  private Path shapePath = new Path();
  private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int activeHandle = -1;
  private Point2[] handles = new Point2[4];
  private float lastTouchX;
  private float lastTouchY;
  private int accentColor;
  private float handleRadius;

  /**
   * Returns the crop that's defined by the current state of the tool.
   */
  Crop buildCrop() {
    Rect imageBounds = getImageRect();
    float shapeWidth;
    float shapeHeight;
    PathData generalPath;
    float shapeCenterX;
    float shapeCenterY;

    if (isRectangular) {
      shapeHeight = cropBottom - cropTop;
      shapeWidth = cropRight - cropLeft;
      generalPath = new PathData();
      float halfShapeHeight = (shapeHeight / shapeWidth) * 0.5f;
      generalPath.moveTo(-0.5f, -halfShapeHeight);
      generalPath.lineTo(0.5f, -halfShapeHeight);
      generalPath.lineTo(0.5f, halfShapeHeight);
      generalPath.lineTo(-0.5f, halfShapeHeight);
      generalPath.close();

      shapeCenterX = (cropRight + cropLeft) / 2 - imageBounds.centerX();
      shapeCenterY = (cropBottom + cropTop) / 2 - imageBounds.centerY();
    } else {
      PathData sourcePath = shape;
      shapeWidth = shapeScale;
      sourcePath.getBounds();
      generalPath = sourcePath;
      shapeCenterX = 0;
      shapeCenterY = 0;
    }

    // This is the ratio of the displayed bitmap width to the shape width: a 1000 px bitmap at
    // scale 0.3 shows 300 px, and over a 150 px shape that gives 2. resetCropRect inverts this
    // ratio when it restores a crop.
    float zoomX = (bitmapWidth * bitmapScale) / shapeWidth;

    float centerX = imageCenterX;
    float centerY = imageCenterY;

    if (imageRotation != 0) {
      matrix.reset();
      matrix.postRotate(-imageRotation);
      tmpPoint[0] = shapeCenterX;
      tmpPoint[1] = shapeCenterY;
      matrix.mapVectors(tmpPoint);
      shapeCenterX = tmpPoint[0];
      shapeCenterY = tmpPoint[1];
    }

    centerX += shapeCenterX / (bitmapWidth * bitmapScale);
    centerY += shapeCenterY / (bitmapHeight * bitmapScale);


    return new Crop(generalPath.copy(), centerX,
        centerY, zoomX, imageRotation);
  }

  private float fitWidthForRatio(float ratio) {
    // The width is 60% of the view, unless that would make the shape taller than 80% of it. In a
    // 1000×800 view, ratio 1 gives 600, while ratio 0.5 is capped at a height of 640 and so a
    // width of 320.
    float width = getWidth() * 0.6f;
    float height = width / ratio;
    if (height > getHeight() * 0.8f) {
      height = getHeight() * 0.8f;
      width = height * ratio;
    }
    return width;
  }

  private void updateCropPath() {
    int border = 10;
    // With even-odd fill, the inner crop outline cuts a hole in the outer rectangle, which is
    // grown 10 px past the image rect. The dark fill then covers only what lies outside the crop.
    outlinePath.reset();
    outlinePath.setFillType(Path.FillType.EVEN_ODD);
    Rect imageBounds = getImageRect();

    int l = imageBounds.left - border;
    int t = imageBounds.top - border;
    int r = imageBounds.right + border;
    int b = imageBounds.bottom + border;
    outlinePath.moveTo(l, t);
    outlinePath.lineTo(r, t);
    outlinePath.lineTo(r, b);
    outlinePath.lineTo(l, b);
    outlinePath.close();


    if (isRectangular) {
      buildRectPath();
    } else {
      buildShapePath();
    }

  }

  private void buildShapePath() {
    float scale = shapeScale;

    shapePath.reset();
    shape.addToPath(shapePath);
    matrix.reset();
    // This maps the shape's coordinates to pixels: an x span from -0.5 to 0.5 comes out shapeScale
    // pixels wide, centered on the image rect.
    matrix.postScale(scale, scale);
    matrix.postTranslate(getImageRect().centerX(), getImageRect().centerY());

    shapePath.transform(matrix);
    outlinePath.addPath(shapePath);

  }

  private void buildRectPath() {
    outlinePath.moveTo(cropLeft, cropTop);
    outlinePath.lineTo(cropRight, cropTop);
    outlinePath.lineTo(cropRight, cropBottom);
    outlinePath.lineTo(cropLeft, cropBottom);
    outlinePath.close();
  }

  /**
   * Moves the corner handles to the corners of the crop rectangle.
   */
  private void updateHandles() {
    // Handle order is 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left; onTouch relies on
    // this order to choose which edges to move.
    handles[0].x = handles[3].x = cropLeft;
    handles[1].x = handles[2].x = cropRight;
    handles[0].y = handles[1].y = cropTop;
    handles[2].y = handles[3].y = cropBottom;
  }

  /**
   * Computes the bitmap scale and crop rectangle from the image's crop, or fits the bitmap when there is none.
   */
  private void resetCropRect() {
    Crop crop = image.getCrop();
    if (crop == null) {
      // With no crop, the whole bitmap is fitted and the rectangle matches it. A 2000×1000 bitmap
      // in a 1000×800 view gives width 600, height 300 and bitmapScale 0.3; with the center at 0.5
      // the rectangle lies exactly over the displayed image.
      float width = fitWidthForRatio((float) bitmap.getWidth() / bitmap.getHeight());
      float height = width / bitmap.getWidth() * bitmap.getHeight();
      float halfWidth = width / 2.0f;
      float halfHeight = height / 2.0f;
      float centerX = getImageRect().centerX();
      float centerY = getImageRect().centerY();
      cropTop = centerY - halfHeight;
      cropBottom = centerY + halfHeight;
      cropLeft = centerX - halfWidth;
      cropRight = centerX + halfWidth;
      bitmapScale = width / bitmap.getWidth();
      updateCropPath();
      updateHandles();
    } else {
      // A saved crop keeps its zoom, and its offset is already folded into imageCenter, so the
      // crop shape is rebuilt at shapeScale width, centered.
      bitmapScale = shapeScale * crop.getImageScale() / bitmap.getWidth();
      if (isRectangular) {
        RectF shapeBounds = shape.getBounds();
        float halfWidth = shapeScale * 0.5f;
        float halfHeight = halfWidth / shapeBounds.width() * shapeBounds.height();
        Rect imageBounds = getImageRect();
        cropTop = imageBounds.centerY() - halfHeight;
        cropBottom = imageBounds.centerY() + halfHeight;
        cropLeft = imageBounds.centerX() - halfWidth;
        cropRight = imageBounds.centerX() + halfWidth;
        updateCropPath();
        updateHandles();
      } else {
        // Handles are only drawn and hit-tested for rectangles, so they are not updated here.
        updateCropPath();
      }
    }
  }

  public float getFitWidth(float ratio) {
    if (image.hasCrop()) {
      return shapeScale;
    } else {
      return fitWidthForRatio(ratio);
    }
  }

  /**
   * Handles the loading of the shape's metadata.
   */
  private void loadShapeInfo() {
    isRectangular = shape.isRectangle();
    RectF shapeBounds = shape.getBounds();

    double ratio = shapeBounds.width() / shapeBounds.height();
    shapeScale = fitWidthForRatio((float) ratio);
  }

  /**
   * Sets the current image.
   */
  void setImage(Image image) {
    this.image = image;

    if (image.hasCrop()) {
      Crop crop = image.getCrop();
      imageCenterX = crop.getImageCenterX();
      imageCenterY = crop.getImageCenterY();
      imageRotation = crop.getImageRotate();
      shape = crop.getGeneralPath();

      loadShapeInfo();
    } else {
      // Without a crop the tool starts as a rectangle at the bitmap's center; only type 3 also
      // resets the rotation.
      isRectangular = true;
      imageCenterX = 0.5f;
      imageCenterY = 0.5f;

      if (image.getType() == 3) {
        imageRotation = 0;
      }
    }

    changed = false;
    // Each call starts a new loader thread, which posts its result back to the UI thread.
    BitmapLoader imageLoader = new BitmapLoader();
    imageLoader.start();
  }

  void setShape(PathData generalPath) {
    shape = generalPath;
    loadShapeInfo();

    // If the bitmap has not loaded yet, the loader calls resetCropRect once it arrives.
    if (bitmap != null) {
      resetCropRect();
    }

    changed = true;
    invalidateView();
  }

  @Override
  protected void onActivate() {
    // Any earlier bitmap is recycled when the tool is activated, so an image shows again only
    // after setImage loads it.
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  @Override
  void release() {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  @Override
  protected void onDrawTool(Canvas canvas) {
    if (bitmap != null) {
      float dx = gestureDetector.getTranslationX();
      float dy = gestureDetector.getTranslationY();

      float scale = gestureDetector.getScale();
      float rotation = gestureDetector.getRotation();
      rotation += imageRotation;

      // The gesture translation is in screen space, but the matrix below applies it before the
      // rotation, so it is first turned back by the total rotation; that way the image follows the
      // finger.
      if ((rotation != 0) && ((dx != 0) || (dy != 0))) {
        matrix.reset();
        matrix.postRotate(-rotation);
        tmpPoint[0] = dx;
        tmpPoint[1] = dy;
        matrix.mapVectors(tmpPoint);
        dx = tmpPoint[0];
        dy = tmpPoint[1];
      }

      matrix.reset();
      // Moves the bitmap point at imageCenter to the origin, then scales it, applies the gesture
      // offset, rotates it and moves it to the center of the image rect.
      matrix.postTranslate(
          -bitmap.getWidth() * imageCenterX,
          -bitmap.getHeight() * imageCenterY);
      matrix.postScale(bitmapScale * scale, bitmapScale * scale);
      matrix.postTranslate(dx, dy);
      matrix.postRotate(rotation);
      matrix.postTranslate(getImageRect().centerX(), getImageRect().centerY());
      canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    canvas.drawPath(outlinePath, fillPaint);

    if (isRectangular) {
      for (int i = 0; i < handles.length; i++) {
        handlePaint.setColor(accentColor);
        strokePaint.setAlpha(140);
        canvas.drawCircle(handles[i].x, handles[i].y, handleRadius, handlePaint);
        if (activeHandle == i) {
          handlePaint.setColor(0x40FFFFFF);
          canvas.drawCircle(handles[i].x, handles[i].y, handleRadius, handlePaint);
        }
      }
    }

    // The outline is drawn in the accent color while a handle is being dragged, and in white
    // otherwise.
    if (activeHandle >= 0) {
      strokePaint.setColor(accentColor);
    } else {
      strokePaint.setColor(0xFFFFFFFF);
    }
    canvas.drawPath(outlinePath, strokePaint);
  }

  @Override
  protected boolean onTouch(MotionEvent event) {
    if (bitmap == null) {
      return false;
    }

    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();

    if (action == MotionEvent.ACTION_DOWN) {
      activeHandle = -1;
      if (isRectangular) {
        for (int i = 0; i < handles.length; i++) {
          Point2 p = handles[i];
          // The hit test is a square of side 2 × handleRadius around each handle, not a circle.
          if ((Math.abs(p.x - x) <= handleRadius) &&
              (Math.abs(p.y - y) <= handleRadius)) {
            activeHandle = i;
            lastTouchX = x;
            lastTouchY = y;
            invalidateView();
            return true;
          }
        }
      }
    } else if ((action == MotionEvent.ACTION_UP) && (activeHandle >= 0)) {
      activeHandle = -1;
      invalidateView();
      return true;
    } else if ((action == MotionEvent.ACTION_MOVE) && (activeHandle >= 0)) {
      Rect imageBounds = getImageRect();
      // Each handle moves one horizontal and one vertical edge. The clamps keep the rectangle
      // inside the image rect, inset by handleRadius, and at least 2 × handleRadius on each side;
      // with a 48 px radius, cropRight can never come closer than 96 px to cropLeft.
      if ((activeHandle == 0) || (activeHandle == 1)) {
        cropTop += y - lastTouchY;
        cropTop = Interpolation.clamp(
            cropTop, imageBounds.top + handleRadius, cropBottom - (2 * handleRadius));
        lastTouchY = y;
      }

      if ((activeHandle == 2) || (activeHandle == 3)) {
        cropBottom += y - lastTouchY;
        cropBottom = Interpolation.clamp(cropBottom, cropTop + (2 * handleRadius),
            imageBounds.bottom - handleRadius);
        lastTouchY = y;
      }

      if ((activeHandle == 0) || (activeHandle == 3)) {
        cropLeft += x - lastTouchX;
        cropLeft = Interpolation.clamp(
            cropLeft, imageBounds.left + handleRadius, cropRight - (2 * handleRadius));
        lastTouchX = x;
      }

      if ((activeHandle == 1) || (activeHandle == 2)) {
        cropRight += x - lastTouchX;
        cropRight = Interpolation.clamp(cropRight, cropLeft + (2 * handleRadius),
            imageBounds.right - handleRadius);
        lastTouchX = x;
      }

      changed = true;
      updateHandles();
      updateCropPath();
      invalidateView();
      return true;
    }

    // Touches that do not start on a handle go to the gesture detector, which pans, zooms or
    // rotates the image; other events during a handle drag go to the superclass.
    if (activeHandle < 0) {
      return gestureDetector.onTouchEvent(event);
    } else {
      return super.onTouch(event);
    }
  }

  @Override
  boolean isActive() {
    return changed;
  }

  @Override
  public void onGesture(RotationScaleGestureDetector detector) {
    invalidateView();
  }

  @Override
  public void onGestureEnd(RotationScaleGestureDetector detector) {
    float dx = detector.getTranslationX();
    float dy = detector.getTranslationY();
    float scale = detector.getScale();
    float rotation = detector.getRotation();

    if ((dx == 0) && (dy == 0) && (scale == 1) && (rotation == 0)) {
      //gesture had no effect
      return;
    }

    // The offset is turned back by the rotation, the same way onDrawTool does it, so the saved
    // state matches the last preview.
    float totalRotation = imageRotation + rotation;
    if ((totalRotation != 0) && ((dx != 0) || (dy != 0))) {
      matrix.reset();
      matrix.postRotate(-totalRotation);
      tmpPoint[0] = dx;
      tmpPoint[1] = dy;
      matrix.mapVectors(tmpPoint);
      dx = tmpPoint[0];
      dy = tmpPoint[1];
    }
    imageRotation += rotation;
    bitmapScale *= scale;
    // The new bitmapScale is used because the drawing matrix applies the offset after scaling.
    // With scale 0.3 × 2 = 0.6, a 1000 px wide bitmap and dx = 60, imageCenterX goes down by 0.1.
    imageCenterX -= (dx / bitmapScale) / bitmap.getWidth();
    imageCenterY -= (dy / bitmapScale) / bitmap.getHeight();
    changed = true;
    invalidateView();
  }

}
