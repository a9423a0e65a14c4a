/*
 * Steps the incoming slide in over the outgoing one in stickersCount stages, each marked by a
 * black strip, an animated sumo sticker and a sound, while the outgoing slide is squashed
 * vertically to nothing. apply derives the stage length from stickerDuration and creates the strip
 * once. For each stage it keys matching hold-then-overshoot motions on currentLayer, the strip,
 * previousLayer when present, and a new sticker. An extra sticker with a breaking-glass sound
 * follows the last stage when the slide has time left, and getDuration and getPreludeDuration both
 * report stickerDuration.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.TileIndexer;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.SoundEffect;

import java.util.Random;

public class SumoTransition extends Transition {

	public static SumoTransition INSTANCE = new SumoTransition();
	private static final Interpolator overshootInterpolator = new OvershootInterpolator(1);

	private SumoTransition() {
		super("sumo", EffectResources.sumo);
		setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	/**
	 * Builds a black 384 by 4 bitmap clip that lives for the whole sticker sequence and acts as
	 * the bar between the two slides.
	 */
	private VideoObject createStrip(VideoTimeline timeline, int startFrame, int duration) {
		Bitmap bitmap = Bitmap.createBitmap(384, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		VideoObject videoObject = timeline.addBitmapClip(bitmap, startFrame, duration);
		videoObject.setScaleX(1);
		return videoObject;
	}
	
	/**
	 * 30 percent of the slide duration capped at 2500 frames: 5000 gives 1500, 10000 gives 2500.
	 */
	private int stickerDuration(int duration) {
		return Math.min(2500, (int)(duration*0.3f));
	}

	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		final float aspectRatio = currentLayer.getPreferredSize(context);
		final int startFrame = currentLayer.getStartFrame();
		final int stickerDuration = stickerDuration(duration);
		
		// Sequences of 1000 frames or less get two stages; longer ones get four when aspectRatio
		// is below 1 and three otherwise.
		final int stickersCount = stickerDuration <= 1000 ? 2 : (aspectRatio < 1 ? 4 : 3);
		final int stickerHalf = stickerDuration/2;
		// Each stage spends one oneStickerDuration holding and one moving: 1500 frames with three
		// stages gives stickerHalf 750 and oneStickerDuration 250, so stage i starts at
		// startFrame+500*i.
		int oneStickerDuration = stickerHalf/stickersCount;
		
		TimelineLayer bar = createStrip(timeline, startFrame, stickerDuration);
		
		bar.setPositionBounds(0, -1/aspectRatio, 0, 1/aspectRatio);
		
		// Fades the incoming slide in over the first hold.
		currentLayer.animateAlpha(currentLayer.getStartFrame(), 0f);
		currentLayer.animateAlpha(currentLayer.getStartFrame()+oneStickerDuration, 1f);
		
		for (int i = 0; i < stickersCount; i++) {
			final int startRampFrame = startFrame + i*oneStickerDuration*2;
			final int endRampFrame = startRampFrame+oneStickerDuration;
			final int endPauseFrame = endRampFrame+oneStickerDuration;
			float d = 1f/stickersCount;
			// The arguments run from -0.5 to 0.5 in equal parts of d, so after the last stage the
			// argument reaches 0.5.
			float posY1 = VideoClipUtils.toTextSpeed((i  )*d-0.5f, aspectRatio);
			float posY2 = VideoClipUtils.toTextSpeed((i+1)*d-0.5f, aspectRatio);
			
			// Keying startRampFrame+1 and endRampFrame to one value holds the layer still before
			// the overshoot carries it on by endPauseFrame. The +1 matters because the previous
			// stage's endPauseFrame equals this stage's startRampFrame.
			currentLayer.animatePosition(startRampFrame+1, 0, posY1);
			currentLayer.animatePosition(endRampFrame, 0, posY1);
			currentLayer.animatePosition(endPauseFrame, 0, posY2, overshootInterpolator);

			// The bar follows the same stages without the -0.5 shift, so its argument runs from 0
			// up to 1.
			float barPosY1 = VideoClipUtils.toTextSpeed((i  )*d, aspectRatio);
			float barPosY2 = VideoClipUtils.toTextSpeed((i+1)*d, aspectRatio);
			
			bar.animatePosition(startRampFrame+1, 0, barPosY1);
			bar.animatePosition(endRampFrame, 0, barPosY1);
			bar.animatePosition(endPauseFrame, 0, barPosY2, overshootInterpolator);
			
			if (previousLayer != null) {
				// The outgoing slide keeps the horizontal position it had when the transition
				// started.
				float currentXPos = previousLayer.getPositionAt(startFrame).x;
				
				// Vertical scale drops by d per stage and reaches 0 after the last one; with three
				// stages it goes 1, 0.67, 0.33, 0.
				float scalePrev1 = 1-(i  )*d;
				float scalePrev2 = 1-(i+1)*d;
				previousLayer.animateScaleY(startRampFrame+1, scalePrev1);
				previousLayer.animateScaleY(endRampFrame, scalePrev1);
				previousLayer.animateScaleY(endPauseFrame, scalePrev2, overshootInterpolator);
	
				// computeScale turns the held scale into the vertical position, keyed with the
				// same hold-then-overshoot pattern as scaleY.
				float previousScaleY = VideoClipUtils.computeScale(1, scalePrev1, aspectRatio, aspectRatio);
				float newPosition = previousScaleY;
				previousLayer.animatePosition(startRampFrame+1, currentXPos, newPosition);
				previousLayer.animatePosition(endRampFrame, currentXPos, newPosition);
				newPosition = VideoClipUtils.computeScale(1, scalePrev2, aspectRatio, aspectRatio);
				previousLayer.animatePosition(endPauseFrame, currentXPos, newPosition, overshootInterpolator);
			}
			
			// Each stage gets a fresh sticker that lives for two stage lengths, ramped over the
			// first. It rides along with the bar from argument i*d to (i+1)*d, shifted by
			// stickerVoffset, which is 0.5 divided by the sticker's preferred size.
			TileIndexer sticker = SlideLayers.createStickerLayer(timeline, context, startRampFrame, oneStickerDuration*2, "animated_sticker_sumo");
			sticker.setScaleX(0.5f);
			
			final float stickerVoffset = 0.5f/sticker.getPreferredSize(context);
			sticker.setRampMapper(oneStickerDuration);
			sticker.setPositionBounds(0, VideoClipUtils.toTextSpeed((i)*d, aspectRatio)+stickerVoffset, 0, VideoClipUtils.toTextSpeed((i+1)*d, aspectRatio)+stickerVoffset);
			sticker.animatePosition(endRampFrame, 0, VideoClipUtils.toTextSpeed((i)*d, aspectRatio)+stickerVoffset);
			sticker.animatePosition(endPauseFrame-1, 0, VideoClipUtils.toTextSpeed((i+1)*d, aspectRatio)+stickerVoffset, overshootInterpolator);
			
			// The sumo sound is scheduled at endRampFrame, where each stage's move begins.
			SoundEffect sfx = SoundEffect.SUMO;
			timeline.addText(sfx.getCode(), endRampFrame, sfx.getDurationMs(), AppStoragePaths.getSoundFile(context, sfx.getFileName()), sfx.getVolume());
		}
		
		
		// Extra time is the layer length left after the sticker sequence: with 5000 frames and
		// 1500 used, 3500 exceeds 2*250, so a final sticker is added.
		int remaining = currentLayer.getDuration() - stickerDuration;
		if (remaining  > 2*oneStickerDuration) {
			// Starts right after the last stage and moves the sticker from argument 1 to
			// (stickersCount+1)/stickersCount, with the breaking-glass sound at the end of its
			// hold.
			final int stickerFrame = startFrame+(oneStickerDuration*2)*stickersCount;
			final int glassEndRampFrame = stickerFrame + oneStickerDuration;
			TileIndexer sticker = SlideLayers.createStickerLayer(timeline, context, stickerFrame, oneStickerDuration*2, "animated_sticker_sumo");
			sticker.setScaleX(0.5f);
			
			final float stickerVoffset = 0.5f/sticker.getPreferredSize(context);
			sticker.setRampMapper(oneStickerDuration);
			sticker.setPositionBounds(0, VideoClipUtils.toTextSpeed(1f, aspectRatio)+stickerVoffset, 0, VideoClipUtils.toTextSpeed((stickersCount+1f)/stickersCount, aspectRatio)+stickerVoffset);
			sticker.animatePosition(glassEndRampFrame, 0, VideoClipUtils.toTextSpeed(1f, aspectRatio)+stickerVoffset);
			sticker.animatePosition(glassEndRampFrame+oneStickerDuration-1, 0, VideoClipUtils.toTextSpeed((stickersCount+1f)/stickersCount, aspectRatio)+stickerVoffset, overshootInterpolator);
			
			SoundEffect glassSfx = SoundEffect.BREAKING_GLASS;
			timeline.addText(glassSfx.getCode(), glassEndRampFrame, glassSfx.getDurationMs(), AppStoragePaths.getSoundFile(context, glassSfx.getFileName()), glassSfx.getVolume());
		}
	}

	@Override
	public int getDuration(int duration) {
		return stickerDuration(duration);
	}
	
	@Override
	public int getPreludeDuration(int duration) {
		return stickerDuration(duration);
	}

}
