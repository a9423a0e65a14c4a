/*
 * Turns touch events into a one- or two-finger transform and reports it to a listener.
 * onTouchEvent records the primary and secondary pointer ids and their start positions.
 * updatePointers then copies the current positions and calls updateGesture, which derives
 * translation, scale and rotation from start versus current positions. Two fingers give a joint
 * pan until their spacing or angle changes enough; the baseline then moves to the current
 * positions and scale and rotation are measured from it. Listeners read the getters inside
 * onGesture; onGestureEnd precedes resets of the accumulated values.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.view.MotionEvent;

import com.ixneren.common.android.MathUtils;

/**
 * Detects an ongoing two-finger gesture and calculates its
 * rotation, scale and translation (two finger pan) values.
 */
public class RotationScaleGestureDetector {
	public interface OnGestureListener {
		public void onGesture(RotationScaleGestureDetector s);
		public void onGestureEnd(RotationScaleGestureDetector s);
	}

	/**
	 * Results read by the listener; the identity values are translation 0, rotation 0 and scale 1,
	 * which isTransformed compares against.
	 */
	private float translationX = 0;
	private float translationY = 0;
	private float rotation = 0;
	private float scale = 1;
	/**
	 * pinchSlop is the change in finger spacing that turns a two-finger pan into rotation/scale,
	 * touchSlop the per-axis travel a single finger needs before that axis translates, and
	 * distanceSlop how closely both fingers' travel must match for the primary finger to drive the
	 * pan.
	 */
	private float pinchSlop;
	private float touchSlop;
	private float distanceSlop;

	/**
	 * Latest positions of the primary and secondary pointers, refreshed by updatePointers.
	 */
	private float currentX;
	private float currentY;
	private float secondCurrentX;
	private float secondCurrentY;

	/**
	 * Baseline positions that translation, spacing and angle are measured from; they move to the
	 * current positions whenever a phase restarts.
	 */
	private float startX;
	private float startY;
	private float secondStartX;
	private float secondStartY;

	/**
	 * Per-axis latches for one-finger gestures: once set, that axis's translation follows the
	 * finger.
	 */
	private boolean draggingXSet;
	private boolean draggingYSet;

	private OnGestureListener listener;
	/**
	 * True once a two-finger gesture has been switched to rotation/scale and the baseline moved;
	 * cleared when a tracked pointer lifts or the gesture ends.
	 */
	private boolean baselineReset = false;
	/**
	 * Pointer ids, or -1 when that role is not tracked.
	 */
	private int primaryPointerId = -1;
	private int secondaryPointerId = -1;
	/**
	 * Set on the first one-finger report; cleared only on ACTION_UP or ACTION_CANCEL.
	 */
	private boolean gestureActive = false;

	public RotationScaleGestureDetector(Context context, OnGestureListener listener) {
		this.listener = listener;
		// Example: at density 2, touchSlop and pinchSlop are 48 px and distanceSlop 16 px.
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = 24 * density;
		pinchSlop = touchSlop;
		distanceSlop = 8 * density;
	}

	/**
	 * Adds the gesture rotation to a and bends the sum towards right angles: within 12 degrees of
	 * 0, 90, 180 or 270 it returns that angle, and the spans between are stretched linearly onto
	 * the 90-degree gaps. Example: a=30 and rotation=20 give 50, remapped from [12,78] to 38*90/66
	 * ≈ 51.8. With rotation 0, a is returned unchanged.
	 */
	private static float snapAngle(float a, float rotation) {
		if (rotation == 0) {
			return a;
		}

		// make the angle a positive value less than 360
		a = (a + rotation) % 360;
		// Java's % keeps the dividend's sign, so a sum of -30 stays -30 and is shifted to 330
		// here.
		if (a < 0) {
			a += 360;
		}

		if (a <= 12) {
			return 0;
		} else if (a <= 78) {
			return MathUtils.remap(12, 78, a, 0, 90);
		} else if (a <= 102) {
			return 90;
		} else if (a <= 168) {
			return MathUtils.remap(102, 168, a, 90, 180);
		} else if (a <= 192) {
			return 180;
		} else if (a <= 258) {
			return MathUtils.remap(192, 258, a, 180, 270);
		} else if (a <= 282) {
			return 270;
		} else if (a <= 348) {
			return MathUtils.remap(282, 348, a, 270, 360);
		}

		return 0;// the angle is back to 348-->360 section, so it is equal to
					// 0
	}

	/**
	 * Recomputes the transform from start and current positions and calls onGesture when something
	 * is reported. The one-finger branch runs while secondaryPointerId is -1; otherwise the
	 * two-finger branch chooses between joint pan and rotation/scale.
	 */
	private void updateGesture(){
		float primaryDraggingX=currentX-startX;
		float primaryDraggingY=currentY-startY;

		if (secondaryPointerId < 0) {
			// A one-finger update is reported only once the gesture is active, a scale or rotation
			// is still held, or the finger has left the touchSlop square on either axis.
			if (gestureActive || scale != 1 || rotation != 0 || Math.abs(primaryDraggingX) > touchSlop || Math.abs(primaryDraggingY) > touchSlop) {
				if (gestureActive) {
					// An axis translates only after crossing touchSlop; its start coordinate is
					// then moved to the current one, so translation begins at 0 instead of jumping
					// by the slop.
					if (draggingXSet) {
						translationX = primaryDraggingX;
					} else if (Math.abs(primaryDraggingX) > touchSlop) {
						this.draggingXSet = true;
						startX = currentX;
					}
					
					if (draggingYSet) {
						translationY = primaryDraggingY;
					} else if (Math.abs(primaryDraggingY) > touchSlop) {
						this.draggingYSet = true;
						startY = currentY;
					}
				} else {
					// First report: the baseline becomes the current point, so translation starts
					// from 0, and an axis already past the slop is latched at once.
					gestureActive = true;
					startX = currentX;
					startY = currentY;
					
					translationX = 0;
					translationY = 0;
					draggingXSet = Math.abs(primaryDraggingX) > touchSlop;
					draggingYSet = Math.abs(primaryDraggingY) > touchSlop;
				}

				listener.onGesture(this);
			}
		} else {
			// Travel of each finger from its own start, used for the joint pan.
			float secondaryDraggingX=secondCurrentX-secondStartX;
			float secondaryDraggingY=secondCurrentY-secondStartY;
	
			// Vector from the primary to the secondary finger at start and now; its length gives
			// the spacing for scale and its direction the angle for rotation.
			float newDeltaX = secondCurrentX - currentX;
			float prevDeltaX = secondStartX - startX;
	
			float newDeltaY = secondCurrentY - currentY;
			float prevDeltaY = secondStartY - startY;
	
			float prevDistance = (float) Math.sqrt(prevDeltaX * prevDeltaX + prevDeltaY * prevDeltaY);
			float newDistance = (float) Math.sqrt(newDeltaX * newDeltaX + newDeltaY * newDeltaY);

			double newAngle = Math.atan2(newDeltaY, newDeltaX);
			double prevAngle = Math.atan2(prevDeltaY, prevDeltaX);

			// Difference of the two atan2 angles folded into (-180, 180]. Example: from 170 to
			// -170 degrees the raw difference is -340, which becomes 20.
			float deltaAngle = (float) Math.toDegrees(newAngle - prevAngle);
			deltaAngle = deltaAngle % 360;
			if (deltaAngle <= -180.0f) {
				deltaAngle += 360.0f;
			} else if (deltaAngle > 180.0f) {
				deltaAngle -= 360.0f;
			}

			float angleDelta = deltaAngle % 360;
			
			// once the baseline was reset, the gesture is treated as a rotation/scale gesture
			boolean resetBaseline = baselineReset;
			// The switch happens when the spacing changes by more than pinchSlop or the angle by
			// at least 2 degrees.
			if (!baselineReset) {
				if (Math.abs(prevDistance - newDistance) > pinchSlop //
						|| Math.abs(angleDelta) >= 2) {
					resetBaseline = true;
				}
			}

			if (!resetBaseline) {
				float primaryDistance = (float) Math.sqrt(primaryDraggingX * primaryDraggingX + primaryDraggingY * primaryDraggingY);
				float secondaryDistance = (float) Math.sqrt(secondaryDraggingX * secondaryDraggingX + secondaryDraggingY * secondaryDraggingY);

				// With no rotation and both fingers having travelled within distanceSlop of each
				// other, the primary finger's travel is the translation.
				if (rotation == 0 && Math.abs(primaryDistance-secondaryDistance)<distanceSlop){
					rotation=0;
					this.scale = 1;
					translationX = primaryDraggingX;
					translationY = primaryDraggingY;
					listener.onGesture(this);
				}else{				
					// Otherwise the finger that moved less gives the translation. Example: primary
					// moved 30 px and secondary 50 px, so translation follows the primary.
					if (primaryDistance <= secondaryDistance){
						translationX = primaryDraggingX;
						translationY = primaryDraggingY;						
					}else{
						translationX = secondaryDraggingX;
						translationY = secondaryDraggingY;
					} 
					
					this.scale = 1;
					listener.onGesture(this);
				}
			} else {
				// First rotation/scale frame: any pending pan is ended with onGestureEnd and
				// zeroed, and both start points move to the current ones, so this call reports
				// scale 1 and rotation 0.
				if (!baselineReset) {
					if (translationX != 0 || translationY != 0) {
						listener.onGestureEnd(this);
						translationX = 0;
						translationY = 0;
					}
					scale = 1;
					rotation = 0;
					startX = currentX;
					startY = currentY;
					secondStartX = secondCurrentX;
					secondStartY = secondCurrentY;
					baselineReset = true;
				} else {
					// Scale is the ratio of current to baseline spacing and rotation the angle
					// change since the baseline. Example: fingers 100 px apart at reset and 150 px
					// now give scale 1.5.
					this.scale = newDistance / prevDistance;
					rotation = angleDelta;
				}
				listener.onGesture(this);
			}
		}
	}
	
	/**
	 * Copies the tracked pointers' coordinates from down and move events, then recomputes the
	 * gesture. It does nothing until ACTION_DOWN has set a primary id; for up events it only
	 * recomputes from the stored positions.
	 */
	private void updatePointers(MotionEvent event){
		if (primaryPointerId < 0) {
			return;
		}
		
		int action = event.getActionMasked();
		
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {
			// With one pointer the event's first pointer is taken as primary without looking up
			// its id.
			if (event.getPointerCount() <= 1) {
				currentX = event.getX();
				currentY = event.getY();				
			} else {
				// findPointerIndex gives -1 when the id is absent from this event; the previous
				// position is then kept.
				int pointerIndex = event.findPointerIndex(primaryPointerId);
				if (pointerIndex > -1) {
					currentX = event.getX(pointerIndex);
					currentY = event.getY(pointerIndex);
				}				
			}
			
			if (secondaryPointerId >= 0) {
				int secondaryPointerIndex = event.findPointerIndex(secondaryPointerId);
				if (secondaryPointerIndex > -1) {
					secondCurrentX = event.getX(secondaryPointerIndex);
					secondCurrentY = event.getY(secondaryPointerIndex);
				}
			}
		}
		
		updateGesture();
	}
	
	/**
	 * @return the x translation in pixels.
	 */
	public float getTranslationX() {
		return translationX;
	}
	
	/**
	 * @return the y translation in pixels.
	 */
	public float getTranslationY() {
		return translationY;
	}
	
	/**
	 * @return the rotation in degrees of the current two-finger gesture, 0 if there is none.
	 */
	public float getRotation() {
		return rotation;
	}
	
	/**
	 * Returns the scale value.
	 */
	public float getScale() {
		return scale;
	}
	
	/**
	 * Returns the absolute snapped rotation value using {@link #snapRotation(float)} method.
	 */
	public float getSnappedRotation() {
		return snapRotation(0);
	}

	/**
	 * Returns the absolute snapped rotation value. Rotation is forced
	 * to snap to discrete angles.
	 * @param rotation the rotation in degrees
	 */
	public float snapRotation(float rotation) {
		// The gesture rotation is added to the given absolute rotation before snapping; with no
		// rotation the input comes back unchanged.
		return snapAngle(rotation, getRotation());
	}
	
	/**
	 * A client of this object has to pass on all activity events to this
	 * method.
	 * @param event The Touch event that this method handles.
	 * @return true if the event was handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// For ACTION_DOWN the index bits are zero, so this is the first pointer; its
				// position becomes the one-finger start.
				primaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				int pointerIndex = event.findPointerIndex(primaryPointerId);
				if (pointerIndex>-1){
					startX = event.getX(pointerIndex);
					startY = event.getY(pointerIndex);
				}
				
				return true;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Only the first extra finger becomes secondary; later fingers are ignored here.
				// Any one-finger pan is ended and zeroed, and both start points are taken from
				// this event.
				if (secondaryPointerId < 0) {
					listener.onGestureEnd(this);
					translationX = 0;
					translationY = 0;
					
					int pointerIndex = event.findPointerIndex(primaryPointerId);
					if (pointerIndex > -1) {
						startX = event.getX(pointerIndex);
						startY = event.getY(pointerIndex);
					}
					
					secondaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					pointerIndex = event.findPointerIndex(secondaryPointerId);
					if (pointerIndex > -1) {
						secondStartX = event.getX(pointerIndex);
						secondStartY = event.getY(pointerIndex);
					}

					updatePointers(event);
				}
				return true;
			}
			
			case MotionEvent.ACTION_MOVE: {
				updatePointers(event);
				return true;
			}
			
			case MotionEvent.ACTION_POINTER_UP: {
				int liftedPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				// Lifting the secondary returns to one-finger tracking.
				if (liftedPointerId == secondaryPointerId) {
					secondaryPointerId = -1;
					if (baselineReset) {
						startX = currentX;
						startY = currentY;
					}
				} else if (liftedPointerId == primaryPointerId) {
					// Lifting the primary promotes the secondary, carrying over its start and
					// current positions.
					primaryPointerId = secondaryPointerId;
					startX = secondStartX;
					startY = secondStartY;
					currentX = secondCurrentX;
					currentY = secondCurrentY;
					secondaryPointerId = -1;
					baselineReset = false;
				} else {
					// A third or later finger lifted; the tracked pair is unchanged, so only
					// recompute.
					updatePointers(event);
					return true;
				}
				
				// After a tracked finger lifts, the phase is ended, rotation and scale reset, and
				// the remaining finger's position in this event becomes the start; translation is
				// not zeroed here.
				listener.onGestureEnd(this);
				rotation = 0;
				this.scale = 1;
				baselineReset = false;
				
				int pointerIndex = event.findPointerIndex(primaryPointerId);
				if (pointerIndex > -1) {
					startX = event.getX(pointerIndex);
					startY = event.getY(pointerIndex);
				}

				updatePointers(event);
				return true;
			}
			
			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_UP: {
				// The final update runs before onGestureEnd, then all state returns to its initial
				// values so the next ACTION_DOWN starts fresh.
				updatePointers(event);
				listener.onGestureEnd(this);
				rotation = 0;
				translationX = 0;
				translationY = 0;
				this.scale = 1;
				baselineReset = false;
				primaryPointerId = -1;
				secondaryPointerId = -1;
				gestureActive = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the object is transformed through rotation, translation or scaling.
	 */
	public boolean isTransformed() {
		return translationX != 0 || translationY != 0 || rotation != 0 || scale != 1;
	}
}
