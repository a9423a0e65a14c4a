/*
 * Inserts the spring gradient at index 0 for the full duration, widened by 1 / scale when the
 * scale is below 1. A ParticleEmitter then fills the duration with butterfly particles, using an
 * offset of 35.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.ResourceImage;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

public class SpringButterflyEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    int totalTime = timeline.getDuration();

    TimelineLayer gradientLayer = timeline.insertGradientClip(0, EffectResources.spring_gradient, 0, totalTime);
    gradientLayer.setPosition(0, 0);
    gradientLayer.setScaleX(Math.max(1, 1 / context.getScale()));

    ResourceImage butterflyImage = new ResourceImage(EffectResources.spring_butterfly, "spring_butterfly", 75, 70, 5);
    ParticleEmitter particleEmitter = new ParticleEmitter(timeline, "spring", context);
    particleEmitter.populateWithOffset(totalTime, butterflyImage, 35);
  }
}
