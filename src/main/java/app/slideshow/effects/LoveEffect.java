/*
 * Draws the love theme: a gradient background for the whole video, a circle image sweeping across
 * the frame on longer videos, and a heart that pops in, beats and holds during the last five
 * seconds. Each piece is a separate fixed-time clip added to the timeline. A piece whose time
 * window does not fit the video's duration is not added at all.
 */
package app.slideshow.effects;

import app.ids.EffectResources;

import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

public class LoveEffect extends Effect {
	
	/**
	 * Produces one second of beating: the heart shrinks to 80% over 300 ms, grows back over 300
	 * ms, then holds full size for 400 ms, keeping the same spot, tilt and opacity throughout.
	 */
	private void addHeartBeat(VideoTimeline timeline, int tinyHeartStart, MediaSource heart2, float tinyHeartX, float tinyHeartY, float tinyHeartSize) {
		float tinyHeartSizeMin = 0.8f * tinyHeartSize;
		TimelineLayer heartBeat = timeline.addSourceClip(heart2, tinyHeartStart, 300);
		heartBeat.setPosition(tinyHeartX, tinyHeartY);
		heartBeat.setRotationZ(20);
		heartBeat.setScaleXRange(tinyHeartSize, tinyHeartSizeMin);
		heartBeat.setAlpha(0.9f);
		
		heartBeat = timeline.addSourceClip(heart2, tinyHeartStart + 300, 300);
		heartBeat.setPosition(tinyHeartX, tinyHeartY);
		heartBeat.setRotationZ(20);
		heartBeat.setScaleXRange(tinyHeartSizeMin, tinyHeartSize);
		heartBeat.setAlpha(0.9f);
		
		heartBeat = timeline.addSourceClip(heart2, tinyHeartStart + 600, 400);
		heartBeat.setPosition(tinyHeartX, tinyHeartY);
		heartBeat.setRotationZ(20);
		heartBeat.setScaleX(tinyHeartSize);
		heartBeat.setAlpha(0.9f);
	}

	@Override
	public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
		int totalTime = timeline.getDuration();
		float scaleFactor = renderContext.getScale();
		
		TimelineLayer background = timeline.insertGradientClip(0, EffectResources.love_background, 0, totalTime);

		background.setPosition(0, 0);
		// The scale is never below 1: a scale factor of 0.5 gives 2, and a factor of 2 gives 1.
		background.setScaleX(Math.max(1, 1/scaleFactor));
		
		TintedResourceImage circleMembrane = new TintedResourceImage(EffectResources.love_circle);

		float circlePositionY = VideoClipUtils.toTextSpeed(0.2f, scaleFactor);

		// The circle sweeps from x 3 to x -3 between 3000 and 10000 ms, so this needs a video
		// longer than 10 s.
		if (totalTime>10000) {
			TimelineLayer circleMembraneClip = timeline.addSourceClip(circleMembrane, 3000, 7000);
			circleMembraneClip.setPositionBounds(3, circlePositionY, -3, circlePositionY);
			circleMembraneClip.setScaleX(1);
		}
		
		// This second sweep ends at totalTime - 5000, just as the heart starts; the 30 s threshold
		// places it well after the first sweep.
		if (totalTime>30000) {
			TimelineLayer circleMembraneClip = timeline.addSourceClip(circleMembrane, totalTime-12000, 7000);
			circleMembraneClip.setPositionBounds(3, circlePositionY, -3, circlePositionY);
			circleMembraneClip.setScaleX(1);
		}
		
		if (totalTime>5000) {
			// Beating heart near the bottom during the last seconds
			MediaSource heart2 = new TintedResourceImage(EffectResources.love_heart);

			int heartStart = totalTime - 5000;
			TimelineLayer heart2Clip = timeline.addSourceClip(heart2, heartStart, 600);
			
			// With a scale of 1 the margin is 0.85, and the heart sits at 0.8 before toTextSpeed
			// converts it.
			float lyricsMargin = 1 - renderContext.getScale() * 0.3f / 2;
			float heartStartY = lyricsMargin - 0.05f;
			float tinyHeartSize = 0.3f;
			
			float heartWidth = VideoClipUtils.toTextScale(0.8f);
			float heartStartY2 = VideoClipUtils.toTextSpeed(heartStartY, scaleFactor);

			heart2Clip.setPosition(heartWidth, heartStartY2);
			heart2Clip.setRotationZ(20);
			heart2Clip.setScaleXRange(0.18f, tinyHeartSize);
			heart2Clip.setAlphaRange(0.5f, 0.9f);
			
			// The heart clips run back to back: pop-in until -4400, hold until -4000, three
			// one-second beats until -1000, then a final hold to the end.
			TimelineLayer heartPulse = timeline.addSourceClip(heart2, totalTime - 4400, 400);
			heartPulse.setPosition(heartWidth, heartStartY2);
			heartPulse.setRotationZ(20);
			heartPulse.setScaleX(tinyHeartSize);
			heartPulse.setAlpha(0.9f);
			
			addHeartBeat(timeline, totalTime - 4000, heart2, heartWidth, heartStartY2, 0.3f);
			addHeartBeat(timeline, totalTime - 3000, heart2, heartWidth, heartStartY2, 0.3f);
			addHeartBeat(timeline, totalTime - 2000, heart2, heartWidth, heartStartY2, 0.3f);
			
			TimelineLayer heartPulseFinal = timeline.addSourceClip(heart2, totalTime - 1000, 1000);
			heartPulseFinal.setPosition(heartWidth, heartStartY2);
			heartPulseFinal.setRotationZ(20);
			heartPulseFinal.setScaleX(tinyHeartSize);
			heartPulseFinal.setAlpha(0.9f);
		}
	}
}
