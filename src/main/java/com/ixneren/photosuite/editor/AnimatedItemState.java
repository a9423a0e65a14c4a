/*
 * Abstract read-only view of an item's visibility, animation flag, scale, alpha and rotation, plus
 * a callback for when an animation ends.
 */
package com.ixneren.photosuite.editor;

public abstract class AnimatedItemState  {
	public abstract boolean isVisible();
	public abstract boolean isAnimating();
	public abstract float getScale();
	public abstract float getAlpha();
	public abstract float getRotation();

	public interface OnAnimationEndListener {
		void onAnimationEnd();
	}
}
