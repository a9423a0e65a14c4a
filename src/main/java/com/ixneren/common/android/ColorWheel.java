/*
 * Draws a hue and saturation disc with a brightness ring around it, and turns touches into a
 * colour. The colour is kept as an HSV triple that onDraw reads and onTouchEvent writes. setColor
 * fills the triple from an ARGB colour without telling the listener, while each handled touch
 * rebuilds the ARGB colour from the triple and reports it. onSizeChanged builds the disc shader
 * and the ring stroke width, which depend on the view size.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: hue round the inner disc and saturation from its centre outwards; the outer ring
 * sets the brightness, from black at the top going clockwise to full at the top again.
 */
public class ColorWheel extends View {

  public interface OnColorChangeListener {
    void onColorChanged(int color);
  }

  /**
   * Disc radius as a fraction of the view's half-size; the brightness ring spans RING_INNER to 1,
   * so a gap lies between 0.78 and 0.85.
   */
  private static final float DISC = 0.78f;
  private static final float RING_INNER = 0.85f;

  private final float[] hsv = new float[3];
  private int color;
  private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private OnColorChangeListener listener;
  private boolean touchingRing;

  public ColorWheel(Context context, int initialColor) {
    super(context);
    setColor(initialColor);
    ringPaint.setStyle(Paint.Style.STROKE);
    markerPaint.setStyle(Paint.Style.STROKE);
    markerPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
  }

  public void setOnColorChangeListener(OnColorChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Shows the colour; the listener is not told.
   */
  public void setColor(int color) {
    this.color = color;
    Color.colorToHSV(color, hsv);
    invalidate();
  }

  public int getColor() {
    return color;
  }

  private float radius() {
    return Math.min(getWidth(), getHeight()) / 2f;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    float cx = w / 2f;
    float cy = h / 2f;
    float r = radius();
    if (r <= 0) {
      return;
    }
    // Thirteen stops at 0, 30, ... 330 and again 0 degrees (12 * 30 % 360), so the sweep ends on
    // the red it starts with and shows no seam at 3 o'clock, where a SweepGradient begins.
    int[] hues = new int[13];
    for (int i = 0; i < hues.length; i++) {
      hues[i] = Color.HSVToColor(new float[] {(i * 30) % 360, 1f, 1f});
    }
    Shader sweep = new SweepGradient(cx, cy, hues, null);
    // White at the centre fading to transparent at the disc edge, drawn over the hues, gives
    // saturation 0 in the middle and 1 at the rim.
    Shader toWhite = new RadialGradient(cx, cy, r * DISC, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
    discPaint.setShader(new ComposeShader(sweep, toWhite, PorterDuff.Mode.SRC_OVER));
    // A stroke of 0.15r centred on radius 0.925r (see onDraw) covers the ring from 0.85r to r.
    ringPaint.setStrokeWidth(r * (1 - RING_INNER));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    float r = radius();
    if (r <= 0) {
      return;
    }
    canvas.drawCircle(cx, cy, r * DISC, discPaint);
    // A black veil with alpha (1 - value) * 255 darkens the disc to the current brightness; for
    // example, value 0.5 gives alpha 128.
    shadePaint.setColor(Color.argb(Math.round((1 - hsv[2]) * 255), 0, 0, 0));
    canvas.drawCircle(cx, cy, r * DISC, shadePaint);

    int full = Color.HSVToColor(new float[] {hsv[0], hsv[1], 1f});
    // Rebuilt on every draw, since its bright end follows the current hue and saturation.
    ringPaint.setShader(new SweepGradient(cx, cy, new int[] {Color.BLACK, full}, null));
    canvas.save();
    // The sweep starts at 3 o'clock; turning the canvas by -90 degrees puts its black start at the
    // top.
    canvas.rotate(-90, cx, cy);
    canvas.drawCircle(cx, cy, r * (1 + RING_INNER) / 2f, ringPaint);
    canvas.restore();

    double hueAngle = Math.toRadians(hsv[0]);
    // The marker sits at the hue angle, saturation times the disc radius from the centre, matching
    // how onTouchEvent reads a disc touch.
    float dr = hsv[1] * r * DISC;
    float mx = cx + (float) Math.cos(hueAngle) * dr;
    float my = cy + (float) Math.sin(hueAngle) * dr;
    float markerRadius = r * 0.05f;
    // Black on bright colours and white on dark ones, so the marker stays visible.
    markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
    canvas.drawCircle(mx, my, markerRadius, markerPaint);

    // Brightness 0 maps to the top (-pi/2) and grows clockwise; for example, 0.25 lands at 3
    // o'clock.
    double valueAngle = hsv[2] * 2 * Math.PI - Math.PI / 2;
    float rr = r * (1 + RING_INNER) / 2f;
    markerPaint.setColor(Color.WHITE);
    canvas.drawCircle(cx + (float) Math.cos(valueAngle) * rr, cy + (float) Math.sin(valueAngle) * rr,
        markerRadius, markerPaint);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float r = radius();
    float dx = event.getX() - getWidth() / 2f;
    float dy = event.getY() - getHeight() / 2f;
    float dist = (float) Math.hypot(dx, dy);
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Chosen once per gesture at the midpoint between the disc edge and the ring, 0.815r, so a
      // drag that wanders keeps editing the part it started on.
      touchingRing = dist > r * (DISC + RING_INNER) / 2f;
      if (getParent() != null) {
        // Keeps a scrolling parent from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        if (touchingRing) {
          // Adding pi/2 makes the top angle 0; for example, a touch straight left gives atan2 =
          // pi, then 1.5pi, so brightness 0.75.
          double angle = Math.atan2(dy, dx) + Math.PI / 2;
          if (angle < 0) {
            angle += 2 * Math.PI;
          }
          hsv[2] = (float) (angle / (2 * Math.PI));
        } else {
          float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
          hsv[0] = hue < 0 ? hue + 360 : hue;
          // Clamped so that touches past the disc edge give full saturation.
          hsv[1] = Math.min(1f, dist / (r * DISC));
        }
        color = Color.HSVToColor(hsv);
        invalidate();
        // Unlike setColor, every handled down, move and up event reports the colour.
        if (listener != null) {
          listener.onColorChanged(getColor());
        }
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
