package gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Turns touch events into a drag (one finger) or a pinch (two fingers: scale, rotation and the
 * movement of the point between the fingers). One-finger events are first offered to the
 * listener, which may take them over.
 */
public class TransformGestureDetector {

  public interface TransformListener {
    /**
     * Gets every event of a one-finger gesture first; returning true keeps it from the drag.
     */
    boolean onSingleFingerTouchEvent(TransformGestureDetector detector, MotionEvent event);

    void onDragStart(TransformGestureDetector detector, float x, float y);

    /**
     * The finger (or the point between two fingers) moved by dx, dy since the last call.
     */
    void onDrag(TransformGestureDetector detector, float dx, float dy);

    void onDragEnd(TransformGestureDetector detector);

    void onScaleStart(TransformGestureDetector detector);

    /**
     * scaleFactor is relative to the last call, rotationDelta the turn since then in degrees.
     */
    void onScale(TransformGestureDetector detector, float scaleFactor, float focusX, float focusY,
        float rotationDelta);

    void onScaleEnd(TransformGestureDetector detector);
  }

  private final TransformListener listener;
  private boolean enabled = true;
  private boolean dragging;
  private boolean scaling;
  private boolean multiTouchSeen;
  private float lastX;
  private float lastY;
  private float lastSpan;
  private float lastAngle;

  public TransformGestureDetector(Context context, TransformListener listener) {
    this.listener = listener;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the rotation base + delta in degrees, within (-180, 180].
   */
  public static float computeRotation(float base, float delta) {
    float r = (base + delta) % 360f;
    if (r > 180f) {
      r -= 360f;
    } else if (r <= -180f) {
      r += 360f;
    }
    return r;
  }

  public boolean onTouchEvent(MotionEvent event) {
    if (!enabled) {
      return false;
    }
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      multiTouchSeen = false;
    }
    if (event.getPointerCount() == 1 && !multiTouchSeen
        && listener.onSingleFingerTouchEvent(this, event)) {
      return true;
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        startDrag(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        multiTouchSeen = true;
        endDrag();
        if (!scaling && event.getPointerCount() >= 2) {
          scaling = true;
          lastSpan = span(event);
          lastAngle = angle(event);
          lastX = focusX(event);
          lastY = focusY(event);
          listener.onScaleStart(this);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (scaling && event.getPointerCount() >= 2) {
          float span = span(event);
          float angle = angle(event);
          float fx = focusX(event);
          float fy = focusY(event);
          float scaleFactor = lastSpan > 0 ? span / lastSpan : 1f;
          listener.onScale(this, scaleFactor, fx, fy, computeRotation(angle - lastAngle, 0));
          listener.onDrag(this, fx - lastX, fy - lastY);
          lastSpan = span;
          lastAngle = angle;
          lastX = fx;
          lastY = fy;
        } else if (dragging) {
          listener.onDrag(this, event.getX() - lastX, event.getY() - lastY);
          lastX = event.getX();
          lastY = event.getY();
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if (scaling && event.getPointerCount() - 1 < 2) {
          scaling = false;
          listener.onScaleEnd(this);
          // The finger left on the screen drags on from where it is.
          int remaining = event.getActionIndex() == 0 ? 1 : 0;
          startDrag(event.getX(remaining), event.getY(remaining));
        } else if (scaling && event.getActionIndex() < 2) {
          // The first two fingers still down become the pair; measure from them.
          int a = event.getActionIndex() == 0 ? 1 : 0;
          int b = 2;
          float dx = event.getX(b) - event.getX(a);
          float dy = event.getY(b) - event.getY(a);
          lastSpan = (float) Math.hypot(dx, dy);
          lastAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
          lastX = (event.getX(a) + event.getX(b)) / 2;
          lastY = (event.getY(a) + event.getY(b)) / 2;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (scaling) {
          scaling = false;
          listener.onScaleEnd(this);
        }
        endDrag();
        break;
      default:
        return false;
    }
    return true;
  }

  private void startDrag(float x, float y) {
    dragging = true;
    lastX = x;
    lastY = y;
    listener.onDragStart(this, x, y);
  }

  private void endDrag() {
    if (dragging) {
      dragging = false;
      listener.onDragEnd(this);
    }
  }

  private static float span(MotionEvent e) {
    return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
  }

  private static float angle(MotionEvent e) {
    return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
  }

  private static float focusX(MotionEvent e) {
    return (e.getX(0) + e.getX(1)) / 2;
  }

  private static float focusY(MotionEvent e) {
    return (e.getY(0) + e.getY(1)) / 2;
  }
}
