/*
 * Lays the slideshow's overlay slide over the whole timeline, fading it in during the first second
 * when the video is longer than two seconds. It then attaches the overlay's top images of type 4.
 * A static flag records whether an overlay was found.
 */
package app.slideshow.effects;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.model.Slide;

public class OverlayEffect extends Effect {
	/**
	 * Whether the last timeline built with this effect had an overlay slide.
	 */
	private static boolean overlayShown;

	public static boolean isOverlayShown() {
		return overlayShown;
	}

	@Override
	public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
		Slide overlaySlide = renderContext.getSlideshow().getOverlaySlide();
		// Set on every call, false when there is no overlay, and shared by all instances.
		overlayShown = overlaySlide != null;
		if (overlaySlide == null) {
			return;
		}
		
		int slideIndex = -1;

		SlideBitmapSource overlaySource = new SlideBitmapSource(renderContext.getSlideshow(), renderContext.getSeed(), slideIndex);
		TimelineLayer background;
		int totalDuration = timeline.getDuration();
		if (totalDuration > 2000) {
			// Fade the overlay in during the first second
			background = timeline.addSourceClip(overlaySource, 0, 1000);
			background.setAlphaRange(0, 1);
			background.setScaleX(1);

			background = timeline.addSourceClip(overlaySource, 1000, totalDuration - 1000);
			background.setScaleX(1);
		} else {
			background = timeline.addSourceClip(overlaySource, 0, totalDuration);
			background.setScaleX(1);
		}
		
		for (Image image : overlaySlide.getTopImages()) {
			if (image.getType() == 4) {
				// The image spans the last added clip, so for a 5000 ms video it covers 4000 ms
				// starting from time 0.
				SlideLayers.applyTopImage(timeline, renderContext, 0, background.getDuration(), background, image);
			}
		}
	}
}
