/*
 * Spins the incoming slide and zooms it down from ten times its size while fading it in. When
 * there is an outgoing slide, it is first spun and zoomed up to fifteen times while fading out.
 * Without previousLayer only the entrance runs, over the whole window. With it, the exit fills the
 * first 60 percent and the entrance the last 60 percent, overlapping in the middle.
 * getPreludeDuration reports the 60 percent taken by the exit.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class ZoomAndRotateTransition extends Transition {
	public static ZoomAndRotateTransition INSTANCE = new ZoomAndRotateTransition();
	
	private Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();
	
	private ZoomAndRotateTransition() {
		super("zoomAndRotate", EffectResources.zoom_and_rotate);
		setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	private int durationFor(int duration) {
		// 20 percent of the slide duration capped at 1000 frames: 3000 gives 600.
		return FloatMath.min(1000, (int)(duration*0.2f));
	}
	
	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		final int startFrame = currentLayer.getStartFrame();
		final int transitionDuration = durationFor(duration);
		final int endFrame = startFrame+transitionDuration;

		if (previousLayer == null) {
			currentLayer.animateAlpha(startFrame, 0);
			currentLayer.animateAlpha(endFrame, 1, decelerateInterpolator);
			
			currentLayer.animateScaleX(startFrame, 10);
			currentLayer.animateScaleX(endFrame, 1, decelerateInterpolator);
			
			// Rotation starts at 160 degrees and decelerates to 360 one frame before the end. The
			// key at endFrame then resets it to 0, which looks the same as 360, so the reset is
			// not visible.
			currentLayer.animateRotationZ(startFrame, 360f/2.25f);
			currentLayer.animateRotationZ(endFrame-1, 360f, decelerateInterpolator);
			currentLayer.animateRotationZ(endFrame, 0);
		} else {
			// With a 1000-frame window the exit ends at frame 600 and the entrance starts at 400,
			// so both slides move during frames 400 to 600.
			int pauseFrame = startFrame + (int)(transitionDuration*0.6f);
			int endAppearFrame = startFrame + (int)(transitionDuration*0.4f);
			
			previousLayer.animateAlpha(startFrame, 1);
			previousLayer.animateAlpha(pauseFrame, 0, accelerateInterpolator);
			
			previousLayer.animateScaleX(pauseFrame, 15, accelerateInterpolator);
			previousLayer.animateRotationZ(startFrame, 0);
			previousLayer.animateRotationZ(pauseFrame, 200, accelerateInterpolator);
			
			currentLayer.animateAlpha(startFrame, 0);
			// Alpha stays 0 until endAppearFrame, which keeps the incoming slide invisible while
			// the outgoing one leaves.
			currentLayer.animateAlpha(endAppearFrame, 0);
			currentLayer.animateAlpha(endFrame, 1, decelerateInterpolator);
			
			currentLayer.animateScaleX(endAppearFrame, 10);
			currentLayer.animateScaleX(endFrame, 1, decelerateInterpolator);
			
			currentLayer.animateRotationZ(endAppearFrame, 360f/2.25f);
			currentLayer.animateRotationZ(endFrame-1, 360f, decelerateInterpolator);
			currentLayer.animateRotationZ(endFrame, 0);
		}
	}

	@Override
	public int getDuration(int duration) {
		return durationFor(duration);
	}
	
	@Override
	public int getPreludeDuration(int duration) {
		// Matches the offset of pauseFrame, the part of the window taken by the exit.
		return (int)(durationFor(duration)*0.6f);
	}	

}
