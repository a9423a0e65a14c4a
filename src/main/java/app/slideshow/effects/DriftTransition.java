/*
 * Builds the full slideshow timeline. Each slide is a white-bordered, tilted photo that drifts and
 * zooms from a random spot while it fades in over the previous one. Slides are walked in order
 * with a running start time, and each slide's title effect starts when its fade-in ends. Layout
 * values come from the render context's shared seeded random stream, so reordering the randomFloat
 * calls changes every layout.
 */
package app.slideshow.effects;

import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import geometry.FloatMath;

import java.util.Random;

public class DriftTransition extends Transitions {
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

	@Override
	public VideoTimeline buildTimeline(RenderContext renderContext) {
		float scaleFactor = renderContext.getScale();

		VideoTimeline timeline = new VideoTimeline(renderContext.getScale());
		Slideshow slideshow = renderContext.getSlideshow();

		int startTime = 0;
		for (int i = 0; i < slideshow.size(); i++) {
			int slideDuration = renderContext.getSlideDurationMs(i);
			// The fade-in is a third of the slide, capped at 800 ms: a 1500 ms slide gives 500 and
			// a 3000 ms slide gives 800.
			int crossFadeDuration = Math.min(slideDuration / 3, 800);
			
			int slideAndTransition = slideDuration;
			int outFadeDuration = 0;
			if (i < slideshow.size() - 1) {
				int nextDuration = renderContext.getSlideDurationMs(i + 1);
				// The layer also spans the next slide's duration, so it stays under the incoming
				// slide; the last slide covers only its own time.
				slideAndTransition += nextDuration;
				outFadeDuration = Math.min(nextDuration / 2, 800);
			}
			
			TimelineLayer slide = SlideLayers.createSlideLayer(timeline, renderContext, i, startTime, slideAndTransition);

			// Add a white border
			SlideLayers.createBorderLayer(timeline, slide, scaleFactor, Color.WHITE, 0.015f);
			
			float startRotZ = renderContext.randomFloat(-15, 15);

			float startX = renderContext.randomFloat(-0.4f, 0.4f);
			float startY = renderContext.randomFloat(-0.3f, 0.3f);
			float endX = startX + renderContext.randomFloat(-0.2f, 0.2f);
			float endY = startY + renderContext.randomFloat(-0.2f, 0.2f);
			
			float startSize = renderContext.randomFloat(0.75f, 0.95f);
			// The size grows by 0.12, up to 1.1; a start of 0.85 ends at 0.97.
			float endSize = FloatMath.smallerOf(startSize + 0.12f, 1.1f);

			// slide and zoom
			slide.animatePositionBounds(startX, startY, endX, endY, decelerateInterpolator);
			slide.animateScaleXRange(startSize, endSize, decelerateInterpolator);
			slide.setRotationZ(startRotZ);
			slide.setAlphaRange(0, 0);
			int endFadeIn = startTime + crossFadeDuration;
			slide.animateAlpha(endFadeIn, 1);
			// This keyframe sits outFadeDuration before the layer ends: a 3000 ms slide at 0
			// followed by a 2000 ms slide gives 5000 - 800 = 4200.
			slide.animateAlpha(startTime + slideAndTransition - outFadeDuration, 1);
			
			{
				Slide slideModel = slideshow.getSlide(i);
				SlideTitle title = slideModel.getTitle();
				if (title != null) {
					String styleId = title.getStyleId();
					SlideEffect effect = TitleStyles.getInstance().getEffect(styleId);

					// The seed depends only on the slide's duration and background path, so the
					// title animates the same on every render regardless of the shared stream; int
					// overflow simply wraps.
					int randomSeed = 13 * slideModel.getDurationMs() + slideModel.getBackground().getPath().hashCode();
					Random rnd = new Random(randomSeed);
					EffectContext effectContext = new EffectContext(title, slideshow.getThemeColor(), rnd);

					effect.addAnimatedLayer(renderContext.getContext(), timeline, endFadeIn, slideDuration, effectContext);
				}
			}

			startTime += slideDuration;
		}

		return timeline;
	}

}
