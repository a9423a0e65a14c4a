/*
 * Covers the timeline with a gradient background, then tries one sparkle per 5000 ms slot. Each
 * sparkle starts at random within its slot and is kept only if 6000 ms from that start still fits.
 * Each one gets a random tint step, position, scale, alpha and a length within 100 ms of 6000.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoTimeline;

public class SparkleOverlayEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
    int duration = timeline.getDuration();
    TimelineLayer layer = timeline.insertGradientClip(0, EffectResources.sparkleBackground, 0, duration);
    layer.setPosition(0, 0);
    layer.setScaleX(Math.max(1, 1/renderContext.getScale()));
    



    // sparkles
    int start = 0;
    while (start < duration) {
      int rndStart = (int) renderContext.randomFloat(start, start + 5000);

      if (rndStart + 6000 <= duration) {
        // The tint argument is always a multiple of 10.
        TintedResourceImage src = new TintedResourceImage(EffectResources.sparkle, 10 * (int) renderContext.randomFloat(0, 10));

        float x = renderContext.randomFloat(-0.8f, 0.8f);
        float width = x + renderContext.randomFloat(-0.1f, 0.1f);
        float y = renderContext.randomFloat(0, 0.8f);

        int delta = (int) renderContext.randomFloat(-100, 100);
        float scale = renderContext.randomFloat(0.1f, 0.2f);
        int sparkleDuration = 6000 + delta;

        TimelineLayer clip = timeline.addSourceClip(src, rndStart, sparkleDuration);
        
        // The vertical bounds are divided by the render scale, so y 0.4 at scale 0.5 gives -2.8 to
        // 2.6.
        clip.setPositionBounds(x, (-1 - y) / renderContext.getScale(), width, 1.3f / renderContext.getScale());
        clip.setScaleX(scale);
        clip.setAlpha(renderContext.randomFloat(0.6f, 0.8f));
      }
      
      start += 5000;
    }
  }
}
