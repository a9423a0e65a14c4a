/*
 * Builds the full slideshow timeline. Each slide is a thinly white-bordered photo at a random
 * fixed spot and size that rocks through a random angle while fading in over the previous slide.
 * Slide timing, overlap and title handling match DriftTransition: each layer spans its own slide
 * and the next one, and the title starts when the fade-in ends.
 */
package app.slideshow.effects;

import android.graphics.Color;

import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import java.util.Random;

public class SwingTransition extends Transitions {

	@Override
	public VideoTimeline buildTimeline(RenderContext renderContext) {
		float scaleFactor = renderContext.getScale();
		VideoTimeline timeline = new VideoTimeline(scaleFactor);
		Slideshow slideshow = renderContext.getSlideshow();

		int startTime = 0;
		for (int i = 0; i < slideshow.size(); i++) {
			int slideDuration = renderContext.getSlideDurationMs(i);
			int crossFadeDuration = Math.min(slideDuration / 3, 800);
			
			int slideAndTransition = slideDuration;
			int outFadeDuration = 0;
			if (i < slideshow.size() - 1) {
				int nextDuration = renderContext.getSlideDurationMs(i + 1);
				slideAndTransition += nextDuration;
				outFadeDuration = Math.min(nextDuration / 2, 800);
			}
			
			TimelineLayer slide = SlideLayers.createSlideLayer(timeline, renderContext, i, startTime, slideAndTransition);
			
			// Add a white border
			SlideLayers.createBorderLayer(timeline, slide, scaleFactor, Color.WHITE, 0.008f);

			// Positioned randomly and rotate up or down.
			float angle = renderContext.randomFloat(10, 30);
			float posX = renderContext.randomFloat(-0.5f, 0.5f);
			float posY = renderContext.randomFloat(-0.3f, 0.3f);

			float size = renderContext.randomFloat(0.7f, 0.9f);

			slide.setPosition(posX, posY);
			slide.setScaleX(size);
			// Odd slides negate the angle so neighbouring slides swing opposite ways: a draw of 20
			// gives (-20, 20) on slide 0 and (20, -20) on slide 1.
			if (i%2 == 1) {
				angle = -angle;
			}
			slide.setRotationZOffset(-angle, angle);
			slide.setAlphaRange(0, 0);
			int endFadeIn = startTime + crossFadeDuration;
			slide.animateAlpha(endFadeIn, 1);
			// This keyframe sits outFadeDuration before the layer ends, for example 4200 ms for a
			// 3000 ms slide at 0 followed by a 2000 ms slide.
			slide.animateAlpha(startTime + slideAndTransition - outFadeDuration, 1);

			{
				Slide slideModel = slideshow.getSlide(i);
				SlideTitle title = slideModel.getTitle();
				if (title != null) {
					String styleId = title.getStyleId();
					SlideEffect effect = TitleStyles.getInstance().getEffect(styleId);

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
