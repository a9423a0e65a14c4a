/*
 * Adjusts the clips already in the timeline, setting their volume to 0.9 and translating them by
 * (0, -0.05). It then adds a full-length background gradient scaled uniformly by 1 / scale.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

public class ZoomFadeEffect extends Effect {

  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    int totalTime = timeline.getDuration();

    final float timelineScale = context.getScale();

    timeline.setClipsVolume(0.9f);
    timeline.translateClips(0, -.05f);

    TimelineLayer zoomedBackground = timeline.addGradientClip(EffectResources.zoom_background, 0, totalTime);
    zoomedBackground.setPosition(0, 0);
    zoomedBackground.setScaleX(1f);
    zoomedBackground.setUniformScale(1f / timelineScale);
  }
}
