/*
 * Covers the incoming slide with a 3 by 3 grid of clipped copies of itself, each sliding in by one
 * tile from a randomly chosen side while fading in, and hides the full slide until the tiles
 * finish. apply gets its window from durationFor, clones currentLayer once per tile and adds each
 * clone to the timeline, then keys the base layer's alpha. getDuration and getPreludeDuration
 * report the same window, so the caller reserves matching time.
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

public class SlidingTilesTransition extends Transition {
	public static SlidingTilesTransition INSTANCE = new SlidingTilesTransition();
	private static final Interpolator interpolator = new DecelerateInterpolator();
	
	private SlidingTilesTransition() {
		super("sliding_tiles", EffectResources.sliding_tiles);
		setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	/**
	 * Takes a third of the slide duration capped at 600 frames: 900 gives 300, 3000 gives 600.
	 */
	private int durationFor(int duration) {
		return Math.min(600, duration/3);
	}

	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {		
		final int startFrame = currentLayer.getStartFrame();
		final int transitionDuration = durationFor(duration);	
		// Equals transitionDuration modulo 2, so it is 0 or 1: 501 gives 1 and animDuration 500,
		// while 500 gives 0 and animDuration 500.
		int rndDuyar=transitionDuration-2*(transitionDuration/2);
		final int animDuration = transitionDuration - rndDuyar;
		
		float totalXDuration = rndDuyar;
		final int gridWidth = 3;
		final int gridHeight = 3;
		
		final float tileWidth = 1.0f/gridWidth; 
		final float tileHeight = 1.0f/gridHeight; 
			
		for (int yCoord = 0; yCoord < gridHeight; yCoord++) {
			float y = tileHeight*yCoord;
			for (int xCoord = 0; xCoord < gridWidth; xCoord++) {
				// With totalXDuration at 0 or 1 these offsets stay tiny: for 1, xCoord 2 gives
				// (int)4/3 = 1 and yCoord 2 gives 2/3 = 0, so deltaDuration is at most one frame.
				int px= (int)(totalXDuration*xCoord*2)/gridWidth;
				int py= (int)(totalXDuration*yCoord)/gridWidth;
				int deltaDuration = px+py;
				
				float x = tileWidth*xCoord;
				int tileStartFrame = startFrame+deltaDuration;
				// Shortened by the delay so every tile clip ends at startFrame plus
				// transitionDuration.
				int clipDuration = transitionDuration-deltaDuration;
				
				TimelineLayer tile = currentLayer.cloneWithRange(tileStartFrame, clipDuration);
				timeline.addClip(tile);
				
				tile.setRect(x, y, x+tileWidth, y+tileHeight);
				float centerX = x + tileWidth/2;
				float centerY = y + tileHeight/2;
				
				final float destX = VideoClipUtils.toTextScale(centerX);
				final float destY = VideoClipUtils.toTextSpeed(centerY, currentLayer.getPreferredSize(context));
				
				float startX = centerX;
				float startY = centerY;
				
				// One draw per tile from the shared Random, so reordering calls on rnd changes
				// which sides the tiles come from for the same seed.
				int dir = rnd.nextInt(4);
				switch (dir) {
					case 0:
						// init from left
						startX -= tileWidth;
						break;
					case 1:
						// init from right
						startX += tileWidth;
						break;
					case 2:
						// init from top
						startY -= tileHeight;
						break;
					case 3:
						// init from bottom
						startY += tileHeight;
				}
				
				// Converted the same way as destX and destY so that both ends passed to
				// setPositionBounds share one coordinate space.
				startX = VideoClipUtils.toTextScale(startX);
				startY = VideoClipUtils.toTextSpeed(startY, currentLayer.getPreferredSize(context));
				
				tile.setPositionBounds(startX, startY, destX, destY);
				tile.setScaleX(tileWidth);			
				
				tile.setAlphaRange(0, 1);
				final int animStartFrame = tileStartFrame+animDuration;
				tile.animatePosition(animStartFrame, destX, destY);
				tile.animateAlpha(animStartFrame, 1);
			}
		}		
		
		// The base layer stays transparent from startFrame through lastFrame-1 while the tiles
		// show, then jumps to full alpha at lastFrame as the tile clips end.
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
