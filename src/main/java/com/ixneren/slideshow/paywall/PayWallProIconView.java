/*
 * Plays a short, non-interactive animation that turns an intro icon into a pro icon. The player's
 * timeline, end buttons, pausing and backgrounds are all turned off in the constructor. The
 * animation script is built and replayed whenever the view gets a non-zero size. It is rebuilt on
 * every resize rather than built once.
 */
package com.ixneren.slideshow.paywall;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import app.ids.EffectResources;

import com.ixneren.common.android.video.AnimatedLayer;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TimelineBuilder;
import com.ixneren.common.android.video.TintedResourceImage;

public class PayWallProIconView extends MoviePlayerView {

	public PayWallProIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Hides the player's own controls and makes it transparent, so only the icon frames show over
	 * whatever lies behind the view.
	 */
	private void init(Context context){
		setShowTimeLine(false);
		setShowButtonsAtEnd(false);
		setPauseEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		setFrameBackgroundColor(Color.TRANSPARENT);
	}

	// The intro icon shrinks, turns and fades into the pro icon, which then grows and turns back.
	private TimelineBuilder buildAnimationScript(){
		TimelineBuilder timelineBuilder = new TimelineBuilder();

		TintedResourceImage introImage = new TintedResourceImage(EffectResources.pro_icon_intro);
		// Segments chain end to start: 0 and 1000 leads into the shrink at 1000, then 1000 and 300
		// into 1300, 1300 and 200 into 1500.
		timelineBuilder.appendSource(introImage, 0, 1000).setZoom(1);
		AnimatedLayer shrinkLayer = timelineBuilder.appendSource(introImage, 1000, 300);
		shrinkLayer.setZoomRange(1, 0.2f);
		shrinkLayer.setRotationRange(0, -30);
		// The fade-out holds zoom 0.2 and rotation -30, the values the shrink ends on, so the
		// intro icon does not jump before it fades.
		AnimatedLayer fadeOutLayer = timelineBuilder.appendSource(introImage, 1300, 200);
		fadeOutLayer.setZoom(0.2f);
		fadeOutLayer.setAlphaRange(1, 0);
		fadeOutLayer.setRotation(-30);

		TintedResourceImage proImage = new TintedResourceImage(EffectResources.pro_icon);
		// Shares the fade-out's slot, 1300 for 200, and its zoom and rotation, so the two icons
		// crossfade in place.
		AnimatedLayer fadeInLayer = timelineBuilder.appendSource(proImage, 1300, 200);
		fadeInLayer.setAlphaRange(0, 1);
		fadeInLayer.setZoom(0.2f);
		fadeInLayer.setRotation(-30);
		AnimatedLayer growLayer = timelineBuilder.appendSource(proImage, 1500, 300);
		growLayer.setZoomRange(0.2f, 1);
		growLayer.setRotationRange(-30, 0);
		return timelineBuilder;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height is skipped, so no script is set until the view has been laid out.
		if (w > 0 && h > 0) {
			setScript(buildAnimationScript());
			replay();
		}
	}
}
