/*
 * Flips a 5 by 5 grid of tiles around their vertical axis in a diagonal wave: tiles of the
 * outgoing slide turn edge-on and hand over to tiles of the incoming slide turning in from the
 * other side. For each cell apply creates the outgoing tile first, when previousLayer exists, and
 * then the incoming tile. Afterwards it hides the full incoming slide until endFrame.
 * getPreludeDuration returns 0, while getDuration reports the whole window.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;
import geometry.Point2;

import java.util.Random;

public class Tr3dTransition extends Transition {
	public static Tr3dTransition INSTANCE = new Tr3dTransition();
	
	private Tr3dTransition() {
		super("tr3d", EffectResources.tr3d);
		setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}	
	
	private int durationFor(int duration) {
		// 33 percent of the slide duration capped at 1200 frames.
		return FloatMath.min(1200, (int)(duration*0.33f));
	}
	
	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		final int startFrame = currentLayer.getStartFrame();
		final int transitionDuration = durationFor(duration);
		final int endFrame = startFrame+transitionDuration;
		final int animDuration = transitionDuration/2;
		// With 1200 frames, animDuration is 600 and randomOffset 300, and deltaDuration adds 60
		// frames per diagonal step, reaching 480 at the bottom-right cell.
		final int randomOffset = animDuration/2;
		
		for (int yCoord = 0; yCoord < 5; yCoord++) {
			float y = 0.2f*yCoord;
			for (int xCoord = 0; xCoord < 5; xCoord++) {
				float x = 0.2f*xCoord;
				float destX = VideoClipUtils.toTextScale(x+0.1f);
				float destY = VideoClipUtils.toTextSpeed(y+0.1f, currentLayer.getPreferredSize(context));
				// Grows with xCoord+yCoord, so the wave runs from the top-left tile to the
				// bottom-right one.
				int deltaDuration = animDuration/10*(xCoord+yCoord);

				if (previousLayer != null) {
					// The outgoing tile lives until startFrame+randomOffset+deltaDuration, the
					// frame where the matching incoming tile begins.
					TimelineLayer tile = previousLayer.cloneWithRange(startFrame, randomOffset+deltaDuration);
					timeline.addClip(tile);
					tile.setRect(x, y, x+0.2f, y+0.2f);
					float scaleXAt = tile.getScaleXAt(startFrame);
					Point2 positionAt = tile.getPositionAt(startFrame);

					tile.setScaleXRange(0.2f*scaleXAt, 0.2f*0.9f);
					// Starts where this cell sits in the outgoing slide at its current position
					// and scale and ends at the grid spot, while rotation goes from 0 to 90 so the
					// tile ends edge-on.
					tile.setPositionBounds(positionAt.x+destX*scaleXAt, positionAt.y+destY*scaleXAt, destX, destY);
					tile.setRotationYOffset(0, 90);
					
					final int animStartFrame = startFrame+deltaDuration;
					// These keys at the delayed start hold the tile's scale and rotation until its
					// wave delay has passed.
					tile.animateScaleX(animStartFrame, 0.2f*scaleXAt);
					tile.animateRotationY(animStartFrame, 0);
				}
			
				final int randomStart = (randomOffset+deltaDuration);
				int tileStartFrame = startFrame+randomStart;
				int tileDuration = transitionDuration-randomStart;
				// Without an outgoing slide the incoming tiles start randomOffset earlier and last
				// longer by the same amount, so they still end at endFrame.
				if (previousLayer == null) {
					tileStartFrame-=randomOffset;
					tileDuration+=randomOffset;
				}
				
				TimelineLayer tile = currentLayer.cloneWithRange(tileStartFrame, tileDuration);
				timeline.addClip(tile);
				tile.setRect(x, y, x+0.2f, y+0.2f);

				tile.setScaleXRange(0.2f*0.9f, 0.2f);
				tile.setPosition(destX, destY);
				tile.setRotationYOffset(-90, 0);
				
				// Because tileStartFrame+tileDuration always equals endFrame, every incoming tile
				// reaches full scale and zero rotation at endFrame-randomOffset and holds there;
				// that is frame 900 in the 1200 example.
				final int animStartFrame = tileStartFrame+tileDuration-randomOffset;
				tile.animateScaleX(animStartFrame, 0.2f);
				tile.animateRotationY(animStartFrame, 0);
			}
		}
			
		currentLayer.animateAlpha(startFrame, 0);
		currentLayer.animateAlpha(endFrame-1, 0);
		currentLayer.animateAlpha(endFrame, 1);
	}

	@Override
	public int getDuration(int duration) {
		return durationFor(duration);
	}
	
	@Override
	public int getPreludeDuration(int duration) {
		return 0;
	}
	
}
