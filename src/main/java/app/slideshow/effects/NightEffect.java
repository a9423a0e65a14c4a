/*
 * Draws a night theme: a drifting gradient background plus sparkle trails that streak from right
 * to left at random times. The main loop splits the video into random windows and starts one trail
 * in each. addSparkleTrail builds each trail from many short consecutive clips that step across
 * the frame, alternating the sparkle images.
 */
package app.slideshow.effects;

import app.ids.EffectResources;

import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

public class NightEffect extends Effect {
	private void addSparkleTrail(RenderContext renderContext, VideoTimeline timeline, int totalTime, int parentStart, float trailStartY, MediaSource[] sparkle) {
		// These two draws happen before the fit check, so a trail that is dropped still advances
		// the shared random stream.
		float trailEndY = trailStartY + renderContext.randomFloat(-0.15f, 0.25f) / renderContext.getScale();
		int parentDuration = (int)renderContext.randomFloat(1500, 3000);
		if (parentStart + parentDuration > totalTime) {
			return;
		}
		int step = 80;
		int segments = parentDuration/step;
		// The trail travels 2.4 units, from x 1.2 to x -1.2; a 2000 ms trail has 25 segments of
		// -0.096 each. There are at least 18 segments, because the duration is at least 1500 ms.
		float dx = -2.4f / segments;
		float dy = (trailEndY - trailStartY) / (float)segments;
		
		int sparkleNum = 0; 
		float trailStartX = 1.2f;
		
		float size = renderContext.randomFloat(0.3f, 0.5f);
		
		for (int i = 0; i < segments; i++) {
			// Cycle through the sparkle images
			TimelineLayer trailParent = timeline.addSourceClip(sparkle[sparkleNum], parentStart, step);
			trailParent.setPositionBounds(trailStartX, trailStartY, trailStartX + dx, trailStartY + dy);
			trailParent.setScaleX(size);

			parentStart += step;
			sparkleNum++;
			sparkleNum %= sparkle.length;
			trailStartX += dx;
			trailStartY += dy;
		}
	}
	@Override
	public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
		float scaleFactor = renderContext.getScale();
		int totalTime = timeline.getDuration();

		TimelineLayer background = timeline.insertGradientClip(0, EffectResources.night_background, 0, totalTime);
		background.setPositionBounds(-0.2f, 0, 0.2f, VideoClipUtils.toTextSpeed(0.52f, scaleFactor));
		// Scale up so the drifting background keeps covering the frame
		background.setScaleX(Math.max(1.15f, 1.15f/scaleFactor));
		
		MediaSource sparkle[] = {
			new TintedResourceImage(EffectResources.night_sparkle_1),
			new TintedResourceImage(EffectResources.night_sparkle_2),
		};
		
		// Spawn random sparkles
		for (int i = 0; i < totalTime; ) {
			// Pick a random trail start within the next window
			int parentDuration = (int)renderContext.randomFloat(5000, 10000);
			// Each trail start falls inside its window, and the next window begins 2000 ms after
			// that window ends, so trail starts are at least 2000 ms apart.
			int parentStart = (int)renderContext.randomFloat(i, i + parentDuration);
			float trailStartY = VideoClipUtils.toTextSpeed(renderContext.randomFloat(0.2f, 0.5f), scaleFactor);
			
			addSparkleTrail(renderContext, timeline, totalTime, parentStart, trailStartY, sparkle);
			
			// Add a gap for the next batch
			i += parentDuration + 2000;
		}
	}

}
