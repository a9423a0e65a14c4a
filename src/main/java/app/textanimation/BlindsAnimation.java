/*
 * Drops each title line in from above the frame with a tilt, sways it through the middle of the
 * clip and drops it out at the end, as keyframes on each line's sprite. addToTimeline splits the
 * duration into entry, main and exit phases and keys position and X/Y rotation per line, flipping
 * tilt direction by line index parity. computeFitMetrics aligns the block to the top, on the side
 * matching the first line's text direction, and applyBounds poses the sprites in a static mid-sway
 * state.
 */
package app.textanimation;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;
import geometry.Point2;

import java.text.Bidi;

public class BlindsAnimation extends LineTitleRenderer {
	private static final Interpolator overshootInterpolator = new OvershootInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
	private static final Interpolator anticipateInterpolator = new AnticipateInterpolator();
	
	public BlindsAnimation(int id) {
		super("blinds", id);
	}
	
	/**
	 * Direction comes from the first line item alone; left-to-right is assumed when its text has
	 * no strong directional characters.
	 */
	private boolean isRightToLeft(LineLayout layout) {
		String line = layout.getItems().get(0).getText();
		
		Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		return bidi.isRightToLeft();
	}
	
	@Override
	void addToTimeline(Context context, EffectContext effectContext,
			VideoTimeline timeline, LineLayout layout,
			int timelineStartFrame, int duration) {
		int timelineEndFrame = timelineStartFrame + duration;
		// Entry takes 35% capped at 1500 frames and exit 30% capped at 1000, so main keeps at
		// least 35%; for duration 6000 that gives entry 1500, exit 1000, main 3500.
		int entryDuration = FloatMath.min((int) (duration * 0.35f), 1500);
		int exitDuration = FloatMath.min((int) (duration * 0.3f), 1000);
		int mainDuration = duration - entryDuration - exitDuration;
		
		int exitStart = timelineEndFrame - exitDuration;
		int mainStart = timelineStartFrame + entryDuration;
		
		// Whole 2500-frame sway cycles that fit in the main phase; 3500 gives one cycle, and the
		// remaining 1000 frames hold still.
		int mainLoops = mainDuration / 2500;
		float fh = 1f / timeline.getAspectRatio();
		for (LineItem item : layout.getItems()) {
			
			TimelineLayer layer = item.getSprite(); 
			Point2 keyFrame = layer.getPositionAt(timelineStartFrame);
			
			float startX = item.getIndex() % 2 == 0 ? -90f : 90f;
			// Random Y tilt in [0, 10) degrees, drawn per line from the effect's shared random
			// source.
			float rotationY = 5f + (effectContext.getRandom().nextFloat()- 0.5f) * 10f;
			
			// Starts 0.3 beyond the vertical extent fh, outside the frame, keeping the x the layer
			// has at the start frame.
			layer.animatePosition(timelineStartFrame, keyFrame.x, fh + 0.3f);
			
			layer.animateRotationX(timelineStartFrame, startX);
			layer.animateRotationY(timelineStartFrame, rotationY);
			
			// Lands on the original position with overshoot at the end of entry, flattening both
			// rotations.
			layer.animatePosition(mainStart, keyFrame.x, keyFrame.y, overshootInterpolator);
			layer.animateRotationX(mainStart, 0f, overshootInterpolator);
			layer.animateRotationY(mainStart, 0f, overshootInterpolator);
			
			for (int i = 0; i < mainLoops; i++) {
				int mainPartStart = mainStart + i * 2500;
				float mainPartDy = item.getIndex() * 0.1f;
				layer.animatePosition(mainPartStart + 1250, keyFrame.x, keyFrame.y + mainPartDy, accelerateInterpolator);
				layer.animatePosition(mainPartStart + 2500, keyFrame.x, keyFrame.y, accelerateInterpolator);
				float rotX = item.getIndex() % 2 == 0 ? -50f : 50f;
				layer.animateRotationX(mainPartStart + 1250, rotX, accelerateInterpolator);
				layer.animateRotationX(mainPartStart + 2500, 0f, accelerateInterpolator);
			}
			
			// Re-keys the rest pose one frame after exitStart so the exit tween starts from it
			// instead of blending from the last sway or entry keyframe.
			layer.animatePosition(exitStart + 1, keyFrame.x, keyFrame.y);
			layer.animateRotationX(exitStart + 1, 0f);
			
			float exitRot = item.getIndex() % 2 == 0 ? -90f : 90f;
			// Exit moves back past the frame edge with an anticipate ease while tipping to ±90
			// degrees.
			layer.animatePosition(timelineEndFrame, keyFrame.x, fh + 0.1f, anticipateInterpolator);
			layer.animateRotationX(timelineEndFrame, exitRot);
		}
	}
	
	@Override
	Placement computeFitMetrics(LineLayout layout, float aspectRatio) {
		// One row is reserved per line item.
		Placement result = new Placement(0.8f /* scale x */, layout.getCount(), 0.7f /* scale y */);
		if (isRightToLeft(layout)) {
			result.setHorizontalAlign(HorizontalAlign.RIGHT, 0.9f);
		} else {
			result.setHorizontalAlign(HorizontalAlign.LEFT, -0.9f);
		}
		result.setVerticalAlign(VerticalAlign.TOP, 1f / aspectRatio * 0.8f); 
		
		return result;
	}

	@Override
	void applyBounds(Context context, LineLayout layout,
			EffectContext effectContext, float aspectRatio) {
		// Uses list position i with the same 0.1 step and ±50 X tilt as the halfway point of each
		// main sway cycle; null sprites are skipped.
		for (int i = 0; i < layout.getItems().size(); i++) {
			LineItem item = layout.getItems().get(i);
			TimelineLayer child = item.getSprite();
			if (child == null) {
				continue;
			}
			Point2 keyFrame = child.getPositionAt(child.getStartFrame());
			child.setPosition(keyFrame.x, keyFrame.y + i * 0.1f);
			float rotY = i % 2 == 0 ? -50f : 50f;
			child.setRotationX(rotY);
		}
	}
}
