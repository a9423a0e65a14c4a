/*
 * Builds a fresh timeline in which each slide gets an equal share of the total duration. One extra
 * share is counted so the last slide's exit fits. A first pass adds background slide layers, each
 * running two shares and sliding from right to left. A second pass gives each top image a move-in
 * clip during its slide's share and a move-out clip during the next share, each with an optional
 * border path child. Titles get an animated layer from their style. A running totalTime, reset
 * between the passes, keeps both passes on the same slide start times.
 */
package app.slideshow.effects;

import android.graphics.Color;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;

import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.PathImage;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.SlideRenderer;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import java.util.Random;

/**
 * Moves the images of each slide in from the right and out to the left
 */
public class ImageMotionEffect extends Transitions {
  @Override
  public VideoTimeline buildTimeline(RenderContext context) {
    float timelineScale = context.getScale();

    VideoTimeline timeline = new VideoTimeline(context.getScale());

    Slideshow slideshow = context.getSlideshow();

    // With 4 slides and 20000 ms in total, the count is 5 and each share is 4000 ms; slide 3
    // enters at 12000 and its images leave during 16000 to 20000.
    float effectiveSlideCount = slideshow.size() + 1;
    int durationPerSlide = (int) (SlideRenderer.getTotalDurationMs(slideshow) / effectiveSlideCount);

    //add the slides as background
    int totalTime = 0;
    for (int i = 0; i < slideshow.size(); i++) {
      TimelineLayer slide = SlideLayers.createSlideLayerWithOptions(timeline, context, i, totalTime, durationPerSlide * 2, false);
      // Each background slide spans two shares while sliding from x 2 to x -2, so neighbouring
      // slides overlap by one share.
      slide.setPositionBounds(2, 0, -2, 0);
      slide.setScaleX(1f);
      totalTime += durationPerSlide;
    }

    DecelerateInterpolator interp = new DecelerateInterpolator();

    totalTime = 0;
    for (int slideIndex = 0; slideIndex < slideshow.size(); slideIndex++) {
      Slide slide = slideshow.getSlide(slideIndex);
      for (int imageIndex = 0; imageIndex < slide.getTopImages().size(); imageIndex++) {
        Image image = slide.getTopImages().get(imageIndex);

        // Images of type 4 get no motion clips.
        if (image.getType() == 4) {
          continue;
        }

        MediaSource source = context.createSource(slideIndex, imageIndex);

        Path path = context.createImagePath(image, source);

        float x = image.getCenterXRatio();
        float y = image.getCenterYRatio();

        // The start point lies two units right of the image's final centre, jittered by up to 0.2
        // on both axes; start and end then pass through the same converters so they share one
        // coordinate space.
        float startX = 2 + x + context.randomFloat(-.2f, .2f);
        float startY = y + context.randomFloat(-.2f, .2f);

        startX = VideoClipUtils.toTextScale(startX);
        x = VideoClipUtils.toTextScale(x);

        startY = VideoClipUtils.toTextSpeed(startY, timelineScale);
        y = VideoClipUtils.toTextSpeed(y, timelineScale);

        // The clip scales from a width up to 0.05 off to the image's own width ratio, and rotates
        // from up to 30 degrees off to the image's rotation, so it settles in its slide pose.
        float startScale = image.getWidthRatio();
        float width = startScale + context.randomFloat(-.05f, .05f);

        float startRotate = image.getRotate();
        float endRotate = startRotate + context.randomFloat(-30f, 30f);

        //move in
        VideoObject imageTrack = timeline.addSourceClip(source, totalTime, durationPerSlide);
        imageTrack.animatePositionBounds(startX, startY, x, y, interp);
        imageTrack.setScaleXRange(width, startScale);
        imageTrack.setRotationZOffset(endRotate, startRotate);
        imageTrack.setMirrored(image.isMirrored());
        imageTrack.markReady();
        if (path != null) {
          TimelineLayer borderTrack = timeline.addSourceClip(new PathImage(path, 1, Color.TRANSPARENT,
                  SlideRenderer.getBorderColorOrDefault(image),
                  SlideRenderer.getBorderWidth(image, 2)),
              totalTime, durationPerSlide);
          imageTrack.addChild(borderTrack);
        }

        //move out
        TimelineLayer imageTrackOut = timeline.addSourceClip(source, totalTime + durationPerSlide, durationPerSlide);
        imageTrackOut.setPositionBounds(x, y, x - 2, y);
        imageTrackOut.setScaleX(startScale);
        imageTrackOut.setRotationZ(startRotate);
        imageTrackOut.setMirrored(image.isMirrored());
        if (path != null) {
          TimelineLayer outerBorderTrack = timeline.addSourceClip(new PathImage(path, timelineScale,
                  Color.TRANSPARENT,
                  SlideRenderer.getBorderColorOrDefault(image),
                  SlideRenderer.getBorderWidth(image, 1)),
              totalTime, durationPerSlide);
          imageTrackOut.addChild(outerBorderTrack);
        }
      }

      SlideTitle title = slide.getTitle();
      if (title != null) {
        String style = title.getStyleId();
        SlideEffect effect = TitleStyles.getInstance().getStyle(style);
        // The seed is built from the background path and slide duration, so the title's random
        // choices repeat for the same slide on every build.
        Random random = new Random(slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13);

        EffectContext effectContext = new EffectContext(title, slideshow.getThemeColor(), random);

        // The title animation lasts half of the slide's share.
        effect.addAnimatedLayer(context.getContext(), timeline, totalTime, durationPerSlide / 2, effectContext);

      }
      totalTime += durationPerSlide;
    }

    return timeline;
  }
}
