/*
 * Presents a crop frame over the image that the user positions, rotates and resizes, then renders
 * the framed region into a new bitmap. The shape list picks a fixed aspect ratio or free mode, and
 * selectShape builds a fitted, screen-centered rectangle in cropRect. Two-finger gestures arrive
 * through onGesture and the corner handle through onHandleMove; both edit cropRect in place and
 * re-place the handle. When a gesture ends or the handle is released, fitCropRect pulls the frame
 * back inside the image. suppressDraw and selectedIndex hold drawing and touch off until the entry
 * animation started in onStart has finished and a shape has been selected.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.RotationScaleGestureDetector;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.AnimatedItemState;

import geometry.LineSegment;
import geometry.PatchRect;
import geometry.PointD;
import geometry.Rect2;

public class PluginCrop extends EditorPlugin implements Proguard.KeepMethods, RotationScaleGestureDetector.OnGestureListener {
  /**
   * Pairs a toolbar icon with a width-to-height ratio; a ratio of 0 marks free mode, which
   * onHandleMove and selectShape check for.
   */
  class CropShape {
    int iconRes;
    float aspectRatio;
 
    public CropShape(int iconRes,float aspectRatio) {
      this.iconRes=iconRes;
      this.aspectRatio=aspectRatio;
    }
  }
  
  /**
   * The array order is the index order used by the icon list, by selectedIndex and by selectShape;
   * index 0 is free mode, which onStart selects first.
   */
  private CropShape[] shapes={
      new CropShape(R.drawable.crop_free,               0),  
      new CropShape(R.drawable.crop_square,             1),
      new CropShape(R.drawable.crop_landscape_2_3,      1f/3f*2f),
      new CropShape(R.drawable.crop_portrait_3_2,       1.5f),
      new CropShape(R.drawable.crop_landscape_3_4,      1f/4f*3f),
      new CropShape(R.drawable.crop_portrait_4_3,       1.3333334f),
      new CropShape(R.drawable.crop_16_9,               1.7777778f),
     
  };
  
  private HorizontalIconListView shapeList;
  
  /**
   * Starts true and stays true until onStart's animation callback clears it; while true, touches
   * are swallowed and nothing is drawn.
   */
  private boolean suppressDraw=true;
  private Matrix imageMatrix=new Matrix();

  private RotationScaleGestureDetector gestureDetector;
  private boolean gestureActive;
  
  /**
   * Last applied gesture values, in the order translation X, translation Y, scale, rotation; each
   * is moved up only when its change is applied, so small changes add up until they pass a
   * threshold.
   */
  private float[] gestureBaseline=new float[4];

  private Paint strokePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint shadePaint=new Paint();
  /**
   * The live crop frame in screen coordinates; scratchRect is a trial copy that maybeMoveCorner
   * tests before touching cropRect.
   */
  private PatchRect cropRect=new PatchRect();
  private PatchRect scratchRect=new PatchRect();
  private Path borderPath=new Path();
  private Path maskPath=new Path();
  
  /**
   * Set to -1 in onStart so onSizeChanged skips reselection until a shape exists.
   */
  private int selectedIndex;
  
  private Handle cornerHandle;

  private PointD innerStart=new PointD();
  private PointD innerEnd=new PointD();
  private LineSegment edgeLineA=new LineSegment();
  private LineSegment edgeLineB=new LineSegment();

  private int handleRadius;
  private int minSize;
  
  // react to pinch/spread gesture
  @Override
  public void onGesture(RotationScaleGestureDetector gestureDetector) {
    // The first callback of a gesture resets the baseline to identity (no translation, scale 1, no
    // rotation), so the detector values are treated as measured from the start of this gesture.
    if (!gestureActive){
      gestureActive=true;
      gestureBaseline[0] = 0;
      gestureBaseline[1] = 0;
      gestureBaseline[2] = 1;
      gestureBaseline[3] = 0;
    }
    float translationXDiff = gestureDetector.getTranslationX() - gestureBaseline[0];
    float translationYDiff = gestureDetector.getTranslationY() - gestureBaseline[1];
    float scaleDiffRatio = gestureDetector.getScale() / gestureBaseline[2];

    float rotationDiff = gestureDetector.getRotation() - gestureBaseline[3];
    
    // Skips events where every change is below its threshold, e.g. scale going from 1.000 to 1.004
    // with under 1 px of movement.
    if (Math.abs(1 - scaleDiffRatio) < 0.01f
        && Math.abs(translationXDiff) < 1
        && Math.abs(translationYDiff) < 1
        && Math.abs(rotationDiff) < 0.5
        ) {
      return; //do nothing
    }
    
    // Rotation is applied first, then scale, then translation; each step advances only its own
    // baseline entry, so one event can apply any mix of the three.
    if (Math.abs(rotationDiff) >= 0.5) {
      gestureBaseline[3] = gestureDetector.getRotation();

      if (maybeRotateRect(rotationDiff)) {
        positionHandle();
      }
    }
    
    // Example: baseline scale 1.0, detector 1.02 gives ratio 1.02, which passes the 0.01
    // threshold; the rect grows 2% and the baseline becomes 1.02.
    if (Math.abs(1 - scaleDiffRatio) > 0.01f) {
      gestureBaseline[2] = gestureDetector.getScale();

      if (maybeScaleRect(scaleDiffRatio)) {
        positionHandle();
      }
    }
    
    if (Math.abs(translationXDiff) >= 1 
        || Math.abs(translationYDiff) >= 1) {
      gestureBaseline[0] = gestureDetector.getTranslationX();
      gestureBaseline[1] = gestureDetector.getTranslationY();

      if (maybeMoveRect(translationXDiff, translationYDiff)) {
        positionHandle();
      }
    }
    
    invalidate();
  }

  // restore proper crop state, if it's not good.
  @Override
  public void onGestureEnd(RotationScaleGestureDetector gestureDetector) {
    // Corrects any frame left partly outside the image, then marks the plugin changed so the edit
    // is kept.
    fitCropRect();
    gestureActive=false;
    setChanged(true);
    invalidate();
  }

  @Override
  public void onHandleMove(Handle handle, float touchPointX, float touchPointY, float dx, float dy) {
    // The offsets are the handle center minus the dx/dy values, and the same dx/dy pair is also
    // passed as the reference point to the rotation and scale helpers below.
    float offsetX = handle.getCenterX() - dx;
    float offsetY = handle.getCenterY() - dy;

    boolean somethingMoved=false;

    // A ratio of 0 is free mode: the corner moves alone, and the frame is free to lose its
    // proportions.
    if (shapes[selectedIndex].aspectRatio == 0) {
      // in "free" mode simply move corner.
      somethingMoved = maybeMoveCorner(offsetX, offsetY);
    }
    else {
      // but in fixed ratio mode, resize/rotate the entire rectangle
      float finalAngle = calculateRectRotation(handle.getCenterX(), handle.getCenterY(), dx, dy);
      float scale = calculateRectScale(handle.getCenterX(), handle.getCenterY(), dx, dy);

      // There's one history state for move+scale+rotate, so somethingMoved
      // is true if any of the transformations occurred.
      // The rect is only moved when it could not be scaled.
      somethingMoved = maybeScaleRect(scale);
      if (!somethingMoved) {
        somethingMoved = maybeMoveRect(offsetX, offsetY);
      }
      // Rotation is evaluated last and unconditionally, so it is applied even when scaling or
      // moving already happened.
      somethingMoved = maybeRotateRect(finalAngle) || somethingMoved;
    }

    // The handle is re-placed on every move, even when nothing changed, so it stays pinned to the
    // frame's bottom-right corner.
    positionHandle();

    if (somethingMoved) {
      setChanged(true);
    }
  }

  @Override
  public void onHandleUp(Handle handle) {
    // Only corrects the frame's position and size; setChanged was already set during onHandleMove.
    fitCropRect();
  }

  /**
   * Calculates the rotation (in degrees) implied by moving the handle from the world point
   * to the handle point, measured around the rect center relative to the top-right corner.
   */
  private float calculateRectRotation(float handleX, float handleY, float worldX, float worldY) {
    PointD center = cropRect.getCenter();
    PointD p1 = new PointD(cropRect.getTopRight().x, cropRect.getTopRight().y);
    PointD p2 = new PointD(worldX, worldY);
    PointD p3 = new PointD(handleX, handleY);
   
    
    // findAngle returns an unsigned angle at the center, so the result is the difference of two
    // 0–180° angles measured from the top-right corner, e.g. 40° minus 30° gives a 10° turn.
    float a1 = findAngle(p1, p2, center);
    float a2 = findAngle(p1, p3, center);
    
    return a2 - a1;
  }

  private float calculateRectScale(float handleX, float handleY, float worldX, float worldY) {
    PointD center = cropRect.getCenter();
    // l1 is the distance between the rect center and the world point
    float l1 = (float) Math.sqrt((worldX - center.x) * (worldX - center.x) + (worldY - center.y) * (worldY - center.y));

    // l2 is the distance between the rect center and the handle point
    float l2 = (float)Math.sqrt(((handleX - center.x) * (handleX - center.x))
        + ((handleY - center.y) * (handleY - center.y)));
    
    // Example: a reference point 100 px from the center and a handle 120 px from it give a scale
    // of 1.2.
    return l2 / l1;
  }

  /**
   * Uses the law of cosines to find the angle at p3 between the directions to p1 and p2, in
   * degrees from 0 to 180.
   */
  private static float findAngle(PointD p1, PointD p2, PointD p3) {
    double d1 = Math.sqrt(Math.pow(p3.x - p1.x, 2) + Math.pow(p3.y - p1.y, 2));
    double d2 = Math.sqrt(Math.pow(p3.x - p2.x, 2) + Math.pow(p3.y - p2.y, 2));
    double d3 = Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));

    return (float)Math.toDegrees(Math.acos((d2 * d2 + d1 * d1 - d3 * d3)/(d2 * 2 * d1)));
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Touches are consumed but ignored while suppressed, so the image cannot be manipulated during
    // the entry animation.
    if (suppressDraw) return true;
    return gestureDetector.onTouchEvent(ev);
  }
  
  @Override
  public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    // A negative index means onStart's animation has not finished yet, so there is no shape to
    // rebuild.
    if (selectedIndex < 0) return;
    
    // Raising suppressDraw here makes selectShape rebuild the frame in free mode too, so it
    // matches the new image size on screen.
    suppressDraw=true;
    selectShape(selectedIndex);
    suppressDraw=false;
  }

  @Override
  public void onDraw(Canvas canvas)  {
    if (suppressDraw) return;
    
    drawBorderRect(canvas);
  }
  
  /**
   * Draws a shaded area outside the frame, the frame outline, a rule-of-thirds grid and corner
   * marks, always working from cropRect's four corners so rotation is followed.
   */
  private void drawBorderRect(Canvas canvas) {
    borderPath.reset();
    borderPath.moveTo(cropRect.getTopLeft().x, cropRect.getTopLeft().y);
    borderPath.lineTo(cropRect.getTopRight().x, cropRect.getTopRight().y);
    borderPath.lineTo(cropRect.getBottomRight().x, cropRect.getBottomRight().y);
    borderPath.lineTo(cropRect.getBottomLeft().x, cropRect.getBottomLeft().y);
    borderPath.close();
    
    maskPath.reset();
    maskPath.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);
    maskPath.addPath(borderPath);
    // Even-odd filling of the full canvas rectangle plus the frame leaves the frame interior
    // unfilled, so only the outside is shaded.
    maskPath.setFillType(Path.FillType.EVEN_ODD);
    canvas.drawPath(maskPath, shadePaint);
    
    strokePaint.setColor(getContext().getResources().getColor(R.color.crop_border));
    strokePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 0.5f));
    canvas.drawPath(borderPath, strokePaint);

    // Each grid line is drawn twice, first gray and offset by 30% of the stroke width, then white
    // in place, giving a slight shadow.
    float shift = strokePaint.getStrokeWidth() * 0.3f;

    // The two side edges run top to bottom, so their thirds come from getDiagonal; the top and
    // bottom edges below use getWidth.
    float off = cropRect.getDiagonal()/3;

    edgeLineA.set(cropRect.getTopLeft().x, cropRect.getTopLeft().y, cropRect.getBottomLeft().x, cropRect.getBottomLeft().y);
    edgeLineB.set(cropRect.getTopRight().x, cropRect.getTopRight().y, cropRect.getBottomRight().x, cropRect.getBottomRight().y);
    drawInnerLine(canvas, shift, off);
    drawInnerLine(canvas, shift, off*2);
    
    off = cropRect.getWidth()/3;

    edgeLineA.set(cropRect.getTopLeft().x, cropRect.getTopLeft().y, cropRect.getTopRight().x, cropRect.getTopRight().y);
    edgeLineB.set(cropRect.getBottomLeft().x, cropRect.getBottomLeft().y, cropRect.getBottomRight().x, cropRect.getBottomRight().y);
    drawInnerLine(canvas, shift, off);
    drawInnerLine(canvas, shift, off*2);

    strokePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 2));
    strokePaint.setColor(Color.WHITE);
    drawRectCorners(canvas, cropRect.getTopLeft(), cropRect.getTopRight());
    drawRectCorners(canvas, cropRect.getTopRight(), cropRect.getBottomRight());
    drawRectCorners(canvas, cropRect.getBottomRight(), cropRect.getBottomLeft());
    drawRectCorners(canvas, cropRect.getBottomLeft(), cropRect.getTopLeft());
  }

  /**
   * Takes the point at distance off along edgeLineA and along edgeLineB and joins them, producing
   * one grid line across the frame.
   */
  private void drawInnerLine(Canvas canvas, float shift, float off) {
    edgeLineA.pointAt(off, innerStart);
    edgeLineB.pointAt(off, innerEnd);

    strokePaint.setColor(Color.GRAY);
    canvas.drawLine(innerStart.x + shift,
        innerStart.y + shift,
        innerEnd.x + shift,
        innerEnd.y + shift, strokePaint);
    strokePaint.setColor(Color.WHITE);
    canvas.drawLine(innerStart.x,
        innerStart.y,
        innerEnd.x,
        innerEnd.y, strokePaint);
  }

  /**
   * Draws a handleRadius-long stroke inward from each end of one edge; with four edges, each
   * corner gets two strokes forming an L.
   */
  private void drawRectCorners(Canvas canvas, PointD oneCorner, PointD anotherCorner) {
    edgeLineA.set(oneCorner.x, oneCorner.y, anotherCorner.x, anotherCorner.y);
    edgeLineA.pointAt(handleRadius, innerStart);
    edgeLineA.pointAt((edgeLineA.getLength() - handleRadius), innerEnd);

    canvas.drawLine(oneCorner.x,
        oneCorner.y,
        innerStart.x,
        innerStart.y, strokePaint);

    canvas.drawLine(anotherCorner.x,
        anotherCorner.y,
        innerEnd.x,
        innerEnd.y, strokePaint);
    
  }
  
  /**
   * Returns at once when all corners are inside; otherwise it shrinks the frame so its bounding
   * box fits, then shifts it back inside.
   */
  private void fitCropRect() {
    if (isCropRectValid(cropRect)) {
      return;
    }
    
    Rect2 bounds = new Rect2();
    cropRect.getBounds(bounds);
    float scaleFactor;

    // if cropRect is larger than image, scale it down
    
    if (bounds.getWidth() > getImageScreenWidth()
        || bounds.getHeight() > getImageScreenHeight()) {
      // Example: bounds 600×400 on a 500×500 image give min(0.833, 1.25) = 0.833, so the box
      // becomes 500×333.
      scaleFactor = (float)(Math.min((double)getImageScreenWidth()/bounds.getWidth(),
        (double)getImageScreenHeight()/bounds.getHeight()));
      
    } else { // don't do anything: it's small enough
      scaleFactor = 1;
    }
    
    cropRect.scale(scaleFactor);
    
    // if cropRect is outside image, move it inside
    
    cropRect.getBounds(bounds);
    
    float translate;
    if (bounds.x1 < getImageScreenLeft()) {
      translate = getImageScreenLeft() - bounds.x1;
      cropRect.translate(translate, 0);
    } else  if (bounds.x2 > getImageScreenRight()) {
      translate = getImageScreenRight() - bounds.x2;
      cropRect.translate(translate, 0);
    }
    
    if (bounds.y1 < getImageScreenTop()) {
      translate = getImageScreenTop() - bounds.y1;
      cropRect.translate(0, translate);
    } else  if (bounds.y2 > getImageScreenBottom()) {
      translate = getImageScreenBottom() - bounds.y2;
      cropRect.translate(0, translate);
    }

    positionHandle(); 
    invalidate();
}
  
  /**
   * The check is inclusive: a corner lying exactly on an image edge still counts as inside.
   */
  private boolean isCropRectValid(PatchRect rect) {
    PointD p;
    for (int i = 0; i < 4; i++) {
      p = rect.getCorner(i);
      if ((p.x < getImageScreenLeft())
        || (p.x > getImageScreenRight())
        || (p.y < getImageScreenTop())
        || (p.y > getImageScreenBottom())) {
        return false;
      }
    }

    return true;
  }

  /**
   * We set limit on how small the rect can be made by handle.
   * If the drag would make the rect smaller than the minimum size, that axis is not moved.
   */
  private boolean maybeMoveCorner(float offsetX, float offsetY) {
    // The drag is tried on a copy first; any axis whose trial result would fall below minSize has
    // its offset zeroed before the real frame is dragged.
    scratchRect.copyFrom(cropRect);
    scratchRect.dragCorner(2, offsetX, offsetY);

    if (scratchRect.getWidth() < minSize || scratchRect.getDiagonal() < minSize) {
      if (scratchRect.getWidth() < minSize) {
        offsetX = 0;
      }
      if (scratchRect.getDiagonal() < minSize) {
        offsetY = 0;
      }
    }

    cropRect.dragCorner(2, offsetX, offsetY);
    // Always reports a change, even when both offsets were zeroed.
    return true;
  }

  private boolean maybeMoveRect(float offsetX, float offsetY) {
    cropRect.translate(offsetX, offsetY);
    return true;
  }

  private boolean maybeRotateRect(float rotation) {
    cropRect.rotate(rotation);
    return true;
  }

  // only scale down if rect is not too small
  private boolean maybeScaleRect(float scale) {
    // Shrinking is refused once either measure is under minSize; growing is refused once width
    // exceeds the screen width or getDiagonal exceeds the screen height.
    if (scale < 1 && (cropRect.getWidth() < minSize || cropRect.getDiagonal() < minSize)) {
      return false;
    }

    // don't scale up rect if it's too big already
    if (scale > 1 && (cropRect.getWidth() > getScreenWidth() || cropRect.getDiagonal() > getScreenHeight())) {
      return false;
    }
    
    cropRect.scale(scale);
    return true;
  }
  
  private void positionHandle() {
    // The handle follows the frame's bottom-right corner; only the y coordinate is truncated to an
    // int.
    cornerHandle.setCenter(cropRect.getBottomRight().x, (int)cropRect.getBottomRight().y);
  }
 
  /**
   * Marks the plugin changed; onStart clears that again after its first call.
   */
  private void selectShape(int index) {
    selectedIndex=index;
    shapeList.setSelectedIndex(index);
    setChanged(true);

    CropShape shape = shapes[selectedIndex];
    if (shape.aspectRatio != 0) {
      int width = (int) getImageScreenWidth();
      int height = (int) getImageScreenHeight();
      float aspectRatio = shape.aspectRatio;
      // Fits the largest rect of the chosen ratio into the image: for an 800×600 image, 16:9 gives
      // height 450 and so 800×450, while 1:1 gives height 800, which is too tall, so it becomes
      // 600×600.
      int newHeight = (int) (width/aspectRatio);
      
      if (newHeight > height) {
        width = (int) (height*aspectRatio);
      } else {
        height = newHeight; 
      }
      
      cropRect.setRect(0, 0, width, height);
      // Centers on the screen, not the image; onStart animates the image to the screen center, so
      // the two match.
      float translateX = getScreenWidth()/2 - cropRect.getCenter().x;
      float translateY = getScreenHeight()/2 - cropRect.getCenter().y;
      cropRect.translate(translateX, translateY);
      
    } else if (suppressDraw) { // free mode: reset the rect only while drawing is suppressed
      int width = (int) getImageScreenWidth();
      int height = (int) getImageScreenHeight();

      cropRect.setRect(0, 0, width, height);
      float translateX = getScreenWidth()/2 - cropRect.getCenter().x;
      float translateY = getScreenHeight()/2 - cropRect.getCenter().y;
      cropRect.translate(translateX, translateY);
    } 

    positionHandle();
    invalidate();
  }

  @Override
  public View createToolbar() {
    HorizontalIconListView.OnIconClickListener listListener = new HorizontalIconListView.OnIconClickListener() {
      @Override
      public void onIconClick(final int index) {
        // A tap rebuilds the frame for the tapped shape through the same path used at start.
        selectShape(index);
      }
    };

    // create toolbar
    View toolbar = getLayoutInflater().inflate(R.layout.plugin_crop_toolbar, null); 
    
    shapeList = (HorizontalIconListView) toolbar.findViewById(R.id.crop_shape_list); 
    final int[] res = new int[shapes.length];
    for (int i=0; i<shapes.length; i++) {
      res[i] = shapes[i].iconRes; 
    }
    shapeList.setIcons(res);
    shapeList.setOnIconClickListener(listListener);
    shapeList.setSelectedColor(getContext().getResources().getColor(R.color.icon_selected));
    shapeList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);
    
    return toolbar;
  }

  private float rotationDeg;
  private float scaleX;
  private float scaleY;
  private float offsetX;
  private float offsetY;

  public void applyChanges() {
    // The output size is the frame size divided by the image scale, turning screen pixels into
    // bitmap pixels; white fill shows wherever the rotated frame extends beyond the image.
    Bitmap crop = Bitmap.createBitmap((int) (cropRect.getWidth() / getImageScale()), (int) (cropRect.getDiagonal() / getImageScale()), Bitmap.Config.ARGB_8888);
    crop.eraseColor(Color.WHITE);
    Canvas cropCanvas = new Canvas(crop);
    Bitmap bitmap = getImageBitmap();

    // The offset from the frame center to the image center, converted to bitmap pixels.
    float deltaX = (getImageScreenCenterX() - cropRect.getCenter().x) / getImageScale();
    float deltaY = (getImageScreenCenterY() - cropRect.getCenter().y) / getImageScale();

    scaleX = (float) crop.getWidth() / bitmap.getWidth();
    scaleY = (float) crop.getHeight() / bitmap.getHeight();
    // Normalizes the angle into -180..180: -200 becomes 160, 370 becomes 10 and 270 becomes -90.
    rotationDeg = cropRect.getAngle() % 360;
    rotationDeg = (rotationDeg + 360) % 360;
    if (rotationDeg > 180) rotationDeg = rotationDeg - 360; //make it between -180 to 180
    // The frame center as a fraction of bitmap size, e.g. 0.5 when the frame is centered on the
    // image.
    offsetX = 0.5f - deltaX / bitmap.getWidth();
    offsetY = 0.5f - deltaY / bitmap.getHeight();

    // Moves the bitmap center to the origin, shifts it by the frame offset, turns it against the
    // frame angle, then moves it to the output center, so the frame comes out axis-aligned.
    imageMatrix.reset();
    imageMatrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
    imageMatrix.postTranslate(deltaX, deltaY);
    imageMatrix.postRotate(-cropRect.getAngle());
    imageMatrix.postTranslate(crop.getWidth() / 2, crop.getHeight() / 2);

    Paint bitmapPaint = new Paint();
    bitmapPaint.setFilterBitmap(true);
    cropCanvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
    setImageBitmap(crop);
  }
  
  @Override
  public boolean showBeforeImageButton() {
    return false;
  }

  @Override
  public boolean shouldRestoreImagePositionOnExit() {
    // The image position is restored only when nothing was changed; otherwise onStop moves the
    // image itself.
    return !hasChanges();
  }

  @Override
  public void onCreate() {
    final Context context = getContext();
    gestureDetector=new RotationScaleGestureDetector(context, this);
    setDrawImageBelow(true);

    strokePaint.setStyle(Paint.Style.STROKE);
    shadePaint.setColor(getContext().getResources().getColor(R.color.crop_shade));

    handleRadius = (int) DensityUtils.dpToPx(context, 32);
    // Twice handleRadius keeps the corner strokes drawn from the two ends of an edge from
    // overlapping.
    minSize = handleRadius*2;
    cornerHandle=createHandle(0, 0);
    cornerHandle.setEnabled(true);
  }
  
  @Override
  public void onDestroy() {
    if (null != shapeList) {
        shapeList.setOnIconClickListener(null);
    }
    super.onDestroy();
  }

  @Override
  public void onStart(){
    super.onStart();
    
    getPluginServices().showHelp(new int[]{R.layout.crop_help}, null);
    setTouchCaptureMode(TouchCaptureMode.ALL);
    suppressDraw=true;
    // With the index at -1, onSizeChanged does nothing until the animation has finished.
    selectedIndex=-1;
    
    float scale=computeScaleFit(24);
    getPluginServices().animateImageTo(getScreenWidth()/2, getScreenHeight()/2, scale, new AnimatedItemState.OnAnimationEndListener() {
      
      @Override
      public void onAnimationEnd() {
        // suppressDraw is still true here, so free mode resets the frame to the image;
        // setChanged(false) undoes the flag that selectShape sets.
        selectShape(0);
        setChanged(false);
        suppressDraw=false;
        invalidate();
      }
    });
  }
  
  @Override
  public void onStop(){
    if (hasChanges()) {
      float scale=computeScaleFit(12);
      getPluginServices().moveImageTo(getScreenWidth()/2, getScreenHeight()/2, scale);
    }
    
    super.onStop();
  }
  
  @Override
  public UndoState getAppliedUndoState() {
    return getPluginServices().getUndoManager().createPluginImageUndoState(getPluginServices().getFrameId(),
        getImageBitmap(), false);
  }
}
