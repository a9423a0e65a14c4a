/*
 * Lays the slideshow's custom background image, when one is set with a path, over the whole
 * timeline at the origin, with the image's own rotation and a horizontal scale of at least 1.
 */
package app.slideshow.effects;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

public class BackgroundImageEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
    int duration = timeline.getDuration();
    Image background = renderContext.getSlideshow().getCustomBackgroundImage();
    if (background != null && background.getPath() != null) {
      TimelineLayer clip = VideoClipUtils.addImageOrVideo(timeline, 0, background, renderContext.getScale(), 0, duration);
      clip.setPosition(0, 0);
      clip.setRotationZ(background.getRotate());
      // The width ratio is raised to at least 1 before dividing by the render scale. For example,
      // ratio 1.5 at scale 0.5 gives 3, while ratio 0.8 at scale 2 gives 0.5, which is lifted back
      // to 1.
      clip.setScaleX(Math.max(1, Math.max(1, background.getWidthRatio()) / renderContext.getScale()));
    }
  }
}
