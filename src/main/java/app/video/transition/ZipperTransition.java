/*
 * Rebuilds the incoming slide from six full-height column strips that slide vertically into place,
 * neighbours entering from opposite sides, each starting later than the one before.
 * interpolateOffset spreads the start delays over the first half of the window. All strips share
 * one slide length, so the last one lands at the window's end, and the full slide stays hidden
 * until then.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class ZipperTransition extends Transition {
	public static ZipperTransition INSTANCE = new ZipperTransition();
	private static final Interpolator interpolator = new DecelerateInterpolator();
	
	private ZipperTransition() {
		super("zipper", EffectResources.zipper);
		setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	private static int interpolateOffset(int totalDuration, int columns, int index){
		// Scales ceil(totalDuration/2) by index/(columns-1): with 1000 frames and six columns each
		// column starts 100 frames after the previous one, up to 500. columns must be above 1 to
		// avoid division by zero.
		int interp = (totalDuration-((int)totalDuration/2))*index/(columns-1);
		return interp;
	}
	
	private int durationFor(int duration) {
		// A third of the slide duration capped at 1000 frames.
		return Math.min(1000, duration/3);
	}

	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		final int transitionDuration = durationFor(duration);	
		
		// The literals 6 and 5 match columns and its last index, so animDuration is the time left
		// after the last column starts: 1000 - 500 = 500.
		final int durationForLastTile = interpolateOffset(transitionDuration, 6, 5);
		final int animDuration = transitionDuration - durationForLastTile;
		final int columns = 6;
		
		final float tileSize = 1.0f/columns; 
			
		int startFrame = currentLayer.getStartFrame();
		for (int column = 0; column < columns; column++) {
			int delta = interpolateOffset(transitionDuration, columns, column);
			float x = -1+(column + 0.5f)*tileSize*2;
			// Even columns start from argument -2 and odd ones from 2, so neighbouring strips
			// enter from opposite sides.
			float y = VideoClipUtils.toTextSpeed(column%2 == 0 ? -2 : 2, currentLayer.getPreferredSize(context));
			int tileStartFrame = startFrame+delta;
			int tileDuration = transitionDuration-delta;
			
			TimelineLayer tile = currentLayer.cloneWithRange(tileStartFrame, tileDuration);				
			timeline.addClip(tile);
			
			tile.setRect(column*tileSize, 0, (column + 1)*tileSize, 1);
			// Slides from y to 0 and keys the arrival at tileStartFrame+animDuration; for the last
			// column that is 500+500, the end of the window.
			tile.animatePositionBounds(x, y, x, 0, interpolator);
			tile.animatePosition(tileStartFrame+animDuration, x, 0, interpolator);
			tile.setScaleX(tileSize);
			tile.setAlpha(1);
			
		}
		
		// Hides the base layer while the strips play and shows it at lastFrame, when they end.
		currentLayer.animateAlpha(startFrame, 0);
		int lastFrame = startFrame+transitionDuration;
		currentLayer.animateAlpha(lastFrame-1, 0);
		currentLayer.animateAlpha(lastFrame, 1);
	}

	@Override
	public int getDuration(int duration) {
		return durationFor(duration);
	}
	
	@Override
	public int getPreludeDuration(int duration) {
		return durationFor(duration);
	}	

}
