/*
 * Builds the incoming slide out of an 8 by 8 grid of clipped copies that fade in at random moments
 * in place, while the full slide stays hidden until every tile has finished. Each tile takes its
 * own delay from rnd, clones currentLayer over the rest of the window and is added to the
 * timeline. getDuration and getPreludeDuration report the same window.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class TilesTransition extends Transition {
	public static TilesTransition INSTANCE = new TilesTransition();
	
	private TilesTransition() {
		super("tiles", EffectResources.tiles);
		setExitMotion(ExitMotion.DO_NOT_MOVE);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}	
	
	private int durationFor(int duration) {
		// The whole slide duration, capped at 1000 frames.
		return Math.min(1000, duration);
	}

	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		final int startFrame = currentLayer.getStartFrame();
		final int transitionDuration = durationFor(duration);
		// Fade length per tile, at most 200 frames and at most half the window.
		final int animDuration = Math.min(200, transitionDuration/2);
		
		final int gridWidth = 8;
		final int gridHeight = 8;
		
		float tileWidth = 1f/gridWidth; 
		float tileHeight = 1f/gridHeight; 
			
		for (int yCoord = 0; yCoord < gridHeight; yCoord++) {
			float y = tileHeight*yCoord;
			for (int xCoord = 0; xCoord < gridWidth; xCoord++) {
				float x = tileWidth*xCoord;
				float centerX = x + tileWidth*0.5f;
				float centerY = y + tileHeight*0.5f;
				
				// Random.nextInt needs a positive bound, so transitionDuration must be at least 1.
				// With 1000 the delay falls in [0, 800), which leaves every tile a full 200-frame
				// fade before the window ends.
				int deltaDuration = rnd.nextInt(transitionDuration-animDuration);
				int tileStartFrame = startFrame+deltaDuration;
				// Each tile clip ends at startFrame+transitionDuration whatever its delay.
				int clipDuration = transitionDuration-deltaDuration;
				
				TimelineLayer tile = currentLayer.cloneWithRange(tileStartFrame, clipDuration);
				timeline.addClip(tile);
				
				tile.setRect(x, y, x+tileWidth, y+tileHeight);
				
				final float destX = VideoClipUtils.toTextScale(centerX);
				final float destY = VideoClipUtils.toTextSpeed(centerY, currentLayer.getPreferredSize(context));
				
				tile.setPosition(destX, destY);
				
				tile.setScaleX(tileWidth);			
				
				tile.setAlphaRange(0, 1);
				final int animStartFrame = tileStartFrame+animDuration;
				tile.animateAlpha(animStartFrame, 1);
			}
		}		
				
		// Hides the base layer for the whole window and restores it at lastFrame, when the tile
		// clips end.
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
