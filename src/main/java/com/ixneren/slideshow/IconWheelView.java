/*
 * Draws a translucent ring with a white disc at its top, then places each option's icon on the
 * ring at an angle taken from its offset to a float rotation, so a fractional rotation shows the
 * ring mid-turn. Touches turn finger angles into rotation changes, and select reports the top
 * option to the listener. Each gesture ends by snapping the rotation to a whole option. Nothing is
 * drawn until setOptions has given at least one option and onSizeChanged a non-zero radius.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A ring of icons around an empty centre (where the editor shows its preview). The option at the
 * top of the ring is the selected one. Dragging turns the ring, a tap on an icon turns it to that
 * icon, and a tap outside the ring asks the host to dismiss what it shows over the wheel.
 */
public class IconWheelView extends View {

    /**
     * DRAG is reported during a drag and at its end; TAP is reported once, when a tap turns the
     * ring.
     */
    public enum ChangeType {
        DRAG,
        TAP
    }

    /**
     * onTouchDown fires on every press, even outside the ring; onDismissRequested fires only for a
     * release outside the outer radius that was no drag and no ring tap; onChange fires through
     * select.
     */
    public interface OnChangeListener {
        void onTouchDown();

        void onDismissRequested();

        void onChange(int position, boolean finishedChange, ChangeType changeType);
    }

    /**
     * Smallest angle between two icons; with more options than fit the ring, the far ones are
     * hidden until the ring turns them up.
     */
    private static final float MIN_STEP_DEGREES = 30f;

    private int[] options = new int[0];
    /**
     * Decoded lazily by getIcon and cached per position; setOptions replaces the cache with an
     * empty one.
     */
    private Bitmap[] icons = new Bitmap[0];
    private OnChangeListener listener;

    private int selectedPosition;
    /**
     * A baseline set only by setSelectedPosition, which isSelectionChanged compares against.
     */
    private int openedPosition;
    /** Ring rotation in option units: the option at the top is round(rotation). */
    private float rotation;

    private float centerX;
    private float centerY;
    private int outerRadius;
    private int innerRadius;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF iconRect = new RectF();

    /**
     * Movement within this distance of the press point still counts as a tap.
     */
    private final int touchSlop;
    private float downAngle;
    private float downRotation;
    private float downX;
    private float downY;
    /**
     * Set at the press from whether it landed between the inner and outer radius; moves and ring
     * taps act only when it is true.
     */
    private boolean ringTouched;
    private boolean dragging;

    public IconWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setColor(0x40FFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(0xFFFFFFFF);
        selectionPaint.setStyle(Paint.Style.FILL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The drawable resource ids of the icons, in option order.
     */
    public void setOptions(int[] iconResIds) {
        options = iconResIds;
        icons = new Bitmap[iconResIds.length];
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Turns the ring to the option at once; an unknown (negative) position selects the first.
     * isSelectionChanged compares against this position.
     */
    public void setSelectedPosition(int position) {
        // Clamps into range: with 5 options, 7 becomes 4 and -1 becomes 0; with no options, min
        // gives -1 and max turns it into 0. The listener is not called.
        selectedPosition = Math.max(0, Math.min(position, options.length - 1));
        openedPosition = selectedPosition;
        rotation = selectedPosition;
        invalidate();
    }

    public boolean isSelectionChanged() {
        return selectedPosition != openedPosition;
    }

    public int getOuterCircleRadius() {
        return outerRadius;
    }

    public int getInnerCircleRadius() {
        return innerRadius;
    }

    /**
     * The ring without icons, as big as the wheel; the editor animates it when it opens and closes.
     */
    public Bitmap getEmptyCircleBitmap() {
        // At least 1 pixel, so before the first layout this returns a 1x1 bitmap; the ring is
        // drawn with the view's current radii.
        int size = Math.max(1, outerRadius * 2);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawRing(canvas, size / 2f, size / 2f);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Example: a 400 by 300 view gives an outer radius of 150, an inner radius of 90 and a
        // 60-pixel stroke; centred at radius 120, that stroke fills exactly the band from 90 to
        // 150.
        outerRadius = Math.min(w, h) / 2;
        innerRadius = (int) (outerRadius * 0.6f);
        ringPaint.setStrokeWidth(outerRadius - innerRadius);
    }

    private float getStepDegrees() {
        // Six options sit 60 degrees apart; twenty would need 18 degrees, so they stay 30 apart
        // and only those within half a turn of the top are drawn.
        return options.length == 0 ? 360f : Math.max(MIN_STEP_DEGREES, 360f / options.length);
    }

    private void drawRing(Canvas canvas, float cx, float cy) {
        canvas.drawCircle(cx, cy, (outerRadius + innerRadius) / 2f, ringPaint);
    }

    /**
     * Offset of the option from the top of the ring, in option units, wrapped into [-n/2, n/2).
     */
    private float offsetOf(int position) {
        int n = options.length;
        float d = position - rotation;
        // The double modulo keeps the result non-negative for negative differences. Example with 5
        // options and rotation 4.3: position 4 gives -0.3 and position 0 gives 0.7, so position 0
        // sits just clockwise of the top.
        d = ((d % n) + n) % n;
        if (d >= n / 2f) {
            d -= n;
        }
        return d;
    }

    private Bitmap getIcon(int position) {
        if (icons[position] == null && options[position] != 0) {
            icons[position] = BitmapFactory.decodeResource(getResources(), options[position]);
        }
        return icons[position];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outerRadius == 0 || options.length == 0) {
            return;
        }
        drawRing(canvas, centerX, centerY);

        float iconRadius = (outerRadius - innerRadius) * 0.4f;
        float ringRadius = (outerRadius + innerRadius) / 2f;
        // The selection disc is drawn before the icons, so the icon at the top lies over it.
        canvas.drawCircle(centerX, centerY - ringRadius, iconRadius * 1.2f, selectionPaint);

        float step = getStepDegrees();
        for (int p = 0; p < options.length; p++) {
            float degrees = offsetOf(p) * step;
            // With 20 options at a whole rotation, offsets span -10 to 9, which times 30 degrees
            // reaches -300 to 270; only the twelve inside ±180 are drawn.
            if (degrees < -180f || degrees >= 180f) {
                continue;
            }
            Bitmap icon = getIcon(p);
            if (icon == null) {
                continue;
            }
            // Subtracting 90 degrees puts offset 0 at the top, and because screen y grows
            // downward, positive offsets run clockwise.
            double angle = Math.toRadians(degrees - 90f);
            float x = centerX + (float) Math.cos(angle) * ringRadius;
            float y = centerY + (float) Math.sin(angle) * ringRadius;
            iconRect.set(x - iconRadius, y - iconRadius, x + iconRadius, y + iconRadius);
            canvas.drawBitmap(icon, null, iconRect, iconPaint);
        }
    }

    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    private int topPosition() {
        int n = options.length;
        // Rounds, then wraps into range: with 5 options, rotation -0.6 rounds to -1 and gives
        // position 4.
        return ((Math.round(rotation) % n) + n) % n;
    }

    private void select(int position, boolean finished, ChangeType type) {
        boolean changed = position != selectedPosition;
        selectedPosition = position;
        // A move is reported only when the top option changes, but the end of a gesture is always
        // reported, even when the selection stayed the same.
        if (listener != null && (changed || finished)) {
            listener.onChange(position, finished, type);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (options.length == 0) {
            // With no options the view does not take the gesture, so it can reach views below.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float distance = (float) Math.hypot(x - centerX, y - centerY);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchDown();
                }
                downX = x;
                downY = y;
                downAngle = angleOf(x, y);
                downRotation = rotation;
                ringTouched = distance >= innerRadius && distance <= outerRadius;
                dragging = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!ringTouched) {
                    return true;
                }
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float delta = angleOf(x, y) - downAngle;
                    // Wraps the angle change across the ±180 seam of atan2: going from 170 to -170
                    // degrees gives -340, which is read as +20.
                    if (delta > 180f) {
                        delta -= 360f;
                    } else if (delta < -180f) {
                        delta += 360f;
                    }
                    // One step of finger angle moves the rotation by one option; with 60-degree
                    // steps, a 30-degree drag moves it half an option. The minus sign makes the
                    // icons follow the finger.
                    rotation = downRotation - delta / getStepDegrees();
                    select(topPosition(), false, ChangeType.DRAG);
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Snaps to a whole option so the ring comes to rest with an icon at the top.
                    rotation = Math.round(rotation);
                    select(topPosition(), true, ChangeType.DRAG);
                } else if (ringTouched) {
                    // The tapped icon is the one whose angle is nearest the tap.
                    float tapDegrees = angleOf(x, y) + 90f;
                    if (tapDegrees >= 180f) {
                        tapDegrees -= 360f;
                    }
                    rotation = Math.round(rotation + tapDegrees / getStepDegrees());
                    select(topPosition(), true, ChangeType.TAP);
                } else if (distance > outerRadius) {
                    if (listener != null) {
                        listener.onDismissRequested();
                    }
                }
                dragging = false;
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag snaps and reports like a release; a cancelled tap is dropped.
                if (dragging) {
                    rotation = Math.round(rotation);
                    select(topPosition(), true, ChangeType.DRAG);
                }
                dragging = false;
                invalidate();
                return true;
        }
        return true;
    }
}
