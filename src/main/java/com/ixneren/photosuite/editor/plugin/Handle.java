/*
 * A draggable circular handle that an editor plugin draws on a canvas and moves by touch. Sizes
 * and the shared paint are static and are filled in by the first constructed handle from its
 * context. onTouch claims a press that lands inside the hit box, moves the centre with the finger
 * while keeping the grab offset, and reports down, move and up to the owning plugin. draw()
 * animates the radius for 150 ms after a press or release and requests redraws until that time has
 * passed.
 */
package com.ixneren.photosuite.editor.plugin;

import static geometry.FloatMath.abs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import geometry.MathUtil;
import geometry.Point2;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ThemeUtils;

public class Handle {

  /**
   * There are two "sizes" to describe the various handles:
   *  NORMAL - 24dp circles, 12 dp for hidden state
   *  SMALL - 20dp, 8 dp for hidden state
   */
  public static enum HandleSize {
    NORMAL, SMALL
  }

  /**
   * Zero means the static sizes and paint are not set yet; the first constructor computes them,
   * and every later handle reuses the values taken from that first context.
   */
  private static int baseRadius = 0;
  private static int normalTouchRadius;
  private static int smallTouchRadius;
  private static int normalRadius;
  private static int smallRadius;
  private static int fillColor;
  private static int outlineColor;
  private static Paint paint;

  /**
   * Holds the size variant, which picks the hit radius, the resting radius and whether an outline
   * ring is drawn.
   */
  private final HandleSize owner;
  private final EditorPlugin plugin;
  private float centerX;
  private float centerY;
  private float hitRadius;
  /**
   * Radius drawn at rest; currentRadius is the larger radius used while dragging and for the
   * outline ring.
   */
  private float restRadius;
  private int fillColorInstance;
  private int outlineColorInstance;
  private float currentRadius;
  private String label;
  private boolean dragging = false;
  private boolean enabled = true;
  /**
   * Centre at the moment the drag began, passed to the plugin on every move.
   */
  private float grabStartX;
  private float grabStartY;
  /**
   * Finger offset from the centre at touch down, so the handle does not jump to the finger.
   */
  private float grabOffsetX;
  private float grabOffsetY;
  /**
   * Zero means no radius animation is running.
   */
  private long animStartTime = 0;

  Handle(Context context, HandleSize owner, EditorPlugin plugin, float x, float y) {
    if (baseRadius == 0) {
      baseRadius = (int)DensityUtils.dpToPx(context, 24);
      normalTouchRadius = (int)DensityUtils.dpToPx(context, 24);
      smallTouchRadius = (int)DensityUtils.dpToPx(context, 20);
      normalRadius = (int)DensityUtils.dpToPx(context, 12);
      smallRadius = (int)DensityUtils.dpToPx(context, 8);
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);

      int color = ThemeUtils.getThemeColor(context);
      fillColor = ThemeUtils.withAlpha(color, 0xc0);
      outlineColor = 0x80606060;
    }

    this.owner = owner;
    this.plugin = plugin;
    this.centerX = x;
    this.centerY = y;

    switch (owner) {
      case NORMAL:
        this.hitRadius = normalTouchRadius;
        this.restRadius = normalRadius;
        fillColorInstance = fillColor;
        outlineColorInstance = outlineColor;
        break;
      case SMALL:
        this.hitRadius = smallTouchRadius;
        this.restRadius = smallRadius;
        fillColorInstance = fillColor;
        // An outline colour of 0 tells draw() to skip the ring for SMALL handles.
        outlineColorInstance = 0;
    }
    currentRadius = (owner == HandleSize.SMALL) ? smallTouchRadius : baseRadius;
  }

  /**
   * The hit test is a square of half-side hitRadius, not a circle: with hitRadius 24, a touch 20
   * px right and 20 px down counts although it is about 28 px away.
   */
  private boolean isHit(float x, float y) {
    return (abs(x - centerX) <= hitRadius) && (abs(y - centerY) <= hitRadius);
  }

  void draw(Canvas c) {
    if (!enabled) return;

    float drawRadius = dragging ? currentRadius : restRadius;
    if (animStartTime > 0) {
      // Animate the radius for 150 ms after the handle is pressed or released.
      int timeInAnimation = (int)(System.currentTimeMillis() - animStartTime);
      if (timeInAnimation < 150){
        if (dragging) {
          // On press the radius grows from restRadius toward currentRadius; on release it runs
          // from currentRadius back to the resting radius.
          drawRadius = MathUtil.remap(0, 150, timeInAnimation, restRadius, currentRadius);
        } else {
          drawRadius = MathUtil.remap(0, 150, timeInAnimation, currentRadius, drawRadius);
        }
        // Keeps frames coming until the 150 ms have passed.
        plugin.invalidate();
      } else {
        animStartTime = 0;
      }
    }

    // The ring shows only while the fill is smaller than currentRadius, which is at rest or
    // mid-animation.
    if (drawRadius < currentRadius && outlineColorInstance != 0) {
      paint.setColor(outlineColorInstance);
      c.drawCircle(centerX, centerY, currentRadius, paint);
    }
    paint.setColor(fillColorInstance);
    c.drawCircle(centerX, centerY, drawRadius, paint);
  }

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public String getLabel() {
    return label;
  }

  public boolean isDragging() {
    return dragging;
  }

  public void setCenter(Float x, float y) {
    this.centerX = x;
    this.centerY = y;
    plugin.invalidate();
  }

  public void setCenter(Point2 bitmapPoint) {
    setCenter(bitmapPoint.x, bitmapPoint.y);
  }

  public boolean onTouch(MotionEvent event) {
    if (!enabled) return false;

    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();

    if (action == MotionEvent.ACTION_DOWN) {
      if (isHit(x, y)) {
        dragging = true;
        grabStartX = centerX;
        grabStartY = centerY;
        grabOffsetX = x - centerX;
        grabOffsetY = y - centerY;
        animStartTime = System.currentTimeMillis();
        plugin.invalidate();
        plugin.onHandleDown(this);
        return true;
      } else {
        return false;
      }

    } else {
      // Once dragging, the handle consumes every later event, including ones it ignores.
      if (dragging) {
        if (action == MotionEvent.ACTION_MOVE) {
          float oldCenterX = centerX;
          float oldCenterY = centerY;
          // Touch down at (110,105) on a centre of (100,100) gives an offset of (10,5); moving the
          // finger to (150,150) puts the centre at (140,145).
          centerX = x - grabOffsetX;
          centerY = y - grabOffsetY;
          plugin.onHandleMove(this, grabStartX, grabStartY, oldCenterX, oldCenterY);
          plugin.invalidate();
          return true;

        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
          dragging = false;
          plugin.onHandleUp(this);
          // Restarts the animation so draw() shrinks the handle back.
          animStartTime = System.currentTimeMillis();
          plugin.invalidate();
        }
        return true;
      }
    }
    return false;
  }

  public Handle setLabel(String label) {
    this.label = label;
    return this;
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Disabling mid-drag drops the drag without calling onHandleUp.
      dragging = false;
      plugin.invalidate();
    }
  }
}
