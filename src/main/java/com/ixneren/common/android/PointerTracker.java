package com.ixneren.common.android;

import android.view.MotionEvent;

/**
 * Tracks touch activity (support multi-touch devices) and generates events.
 */
public class PointerTracker {
	/**
	 * Milliseconds a pointer must stay down to be reported as a long press.
	 */
	private int longPressTimeout = 600;
	private final PointerListener listener;
	/**
	 * Indexed by pointer id, so ids of 10 and above are never tracked.
	 */
	private PointerState[] pointers = new PointerState[10];

	public interface PointerListener {
		/**
		 * Called when a pointer goes up, or when it has stayed pressed for the long press timeout.
		 * 
		 * @param pointerId
		 *            the pointer ID
		 * @param startX
		 *            the x coordinate of the pointer down position
		 * @param startY
		 *            the y coordinate of the pointer down position
		 * @param curX
		 *            the x coordinate of the most recent pointer position, relative to the View that received the touch
		 *            activity, and NOT relative to the entire screen
		 * @param curY
		 *            the y coordinate of the most recent pointer position, relative to the View that received the touch
		 *            activity, and NOT relative to the entire screen
		 * @param holdDuration
		 *            the time in milliseconds the pointer was held down
		 */
		public void onPointerChanged(int pointerId, float startX, float startY, float curX, float curY, int holdDuration);

		/**
		 * Called when a pointer goes down.
		 * 
		 * @param pointerId
		 *            the pointer ID
		 * @param curX
		 *            the x coordinate of the pointer down position, relative to the View that received the touch
		 *            activity, and NOT relative to the entire screen
		 * @param curY
		 *            the y coordinate of the pointer down position, relative to the View that received the touch
		 *            activity, and NOT relative to the entire screen
		 */
		public void onPointerDown(int pointerId, float curX, float curY);
	}
	
	private void notifyPointer(int pointerId) {
		PointerState pointer = pointers[pointerId];
		listener.onPointerChanged(pointerId, pointer.startX, pointer.startY, pointer.x, pointer.y, pointer.holdDuration);
	}

	public PointerTracker(PointerListener listener) {
		this.listener = listener;
		for (int i = 0; i < 10; i++){
			pointers[i]= new PointerState();
		}
	}

	/**
	 * A client of this object has to pass on all activity events to this method.
	 * 
	 * @param event
	 *            The Touch event that this method handles.
	 * @return true if the event was handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);
				if (pointerId < 10) {
					PointerState pointer = pointers[pointerId];
					// The down position is reported as both start and current position.
					pointer.press(event.getX(pointerIndex), event.getY(pointerIndex));
					listener.onPointerDown(pointerId, pointer.startX, pointer.startY);
				}
				return true;
			}

			

			case MotionEvent.ACTION_MOVE: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					int pointerId = event.getPointerId(i);
					if (pointerId >= 0 && pointerId < 10) {
						PointerState pointer = pointers[pointerId];
						if (pointer.active) {
							pointer.move(event.getX(i), event.getY(i));
						}
					}
				}

				// Long presses are only checked on ACTION_MOVE, so a pointer that produces no
				// moves is reported when it lifts. A pointer that times out is deactivated and
				// reported once, with its hold duration.
				long now = System.currentTimeMillis();
				for (int i=0; i<10; i++){
					PointerState pointer = pointers[i];
					if (pointer.active && (now - pointer.downTime >= longPressTimeout)) {
						pointers[i].release();
						notifyPointer(i);
					}
				}

				return true;
			}

			case MotionEvent.ACTION_POINTER_UP: 
			case MotionEvent.ACTION_UP: {
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);
				// A pointer already reported as a long press is inactive, so its lift is not
				// reported again.
				if (pointerId < 10 && pointers[pointerId].active) {
					PointerState pointer = pointers[pointerId];
					pointer.lift(event.getX(pointerIndex), event.getY(pointerIndex));
					notifyPointer(pointerId);
				}

				return true;
			}
		}
		return false;
	}

	private static class PointerState {
		private float startX;
		private float startY;
		private float x;
		private float y;
		private long downTime;
		private boolean active;
		private int holdDuration;

		private void release() {
			long now = System.currentTimeMillis();
			// Hold time in milliseconds, measured with the wall clock as in press().
			holdDuration = (int) (now - downTime);
			active = false;
		}

		private void lift(float x2, float y2) {
			this.x = x2;
			this.y = y2;
			release();
		}

		private void move(float x2, float y2) {
			x = x2;
			y = y2;
		}

		private void press(float x, float y) {
			active = true;
			downTime = System.currentTimeMillis();
			this.x = startX = x;
			this.y = startY = y;
		}
	}
}
