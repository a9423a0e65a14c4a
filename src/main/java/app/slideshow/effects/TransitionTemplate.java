/*
 * Builds a slideshow timeline in which each slide enters through a transition found by id in
 * TransitionRegistry, may zoom and pan, and gets its title animation. TransitionPlan first gathers
 * per-slide ids, durations, overlaps and motion offsets. buildTimeline lays the slides out from
 * that plan, and getTotalDurationMs sums its durations, so both agree on timing. Unknown ids are
 * logged and replaced by the registry's first transition.
 */
package app.slideshow.effects;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;
import app.video.transition.TransitionRegistry;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TrimmedClip;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.AspectRatio;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.VideoThumbnails;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import geometry.FloatMath;
import geometry.Interpolation;

import java.util.Random;

public class TransitionTemplate extends Transitions{
    
  private static final Interpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();

  /**
   * The arrays are indexed by slide. overlapDurations[i] holds the prelude length of slide i+1's
   * transition, so the last entry stays 0. offsets[i] is where the slide's motion may start.
   */
  static class TransitionPlan {
    private String[] transitionIds;
    private int[] durations;
    private int[] overlapDurations;
    private int[] offsets;
    TransitionPlan(Slideshow slideshow) {
      transitionIds = new String[slideshow.size()];
      durations = new int[slideshow.size()];
      overlapDurations = new int[slideshow.size()];
      offsets = new int[slideshow.size()];
      for (int i = 0; i<slideshow.size(); ++i) {
        String transitionId = slideshow.getSlide(i).getEntryTransitionId();
        transitionIds[i] = transitionId;
        TransitionRegistry registry = TransitionRegistry.getInstance();
        app.video.transition.Transition transition = registry.getByName(transitionId);
        if (transition == null) {
          ReporterHolder.getReporter().log("Transition not found [" + transitionId + "] for slide " + i + "/" + slideshow.size());
          transition = registry.getFirst();
        }
        durations[i] = slideshow.getSlideDurationMs(i);
        int overlap = transition.getPreludeDuration(durations[i]);
        if (i > 0) {
          overlapDurations[i -1] = overlap;
        }
        offsets[i] = transition.getDuration(durations[i]);
      }
      // This loop runs after the first because it needs every overlap. Video slides are shortened
      // by their overlap, with a 100 ms floor: 5000 ms with an 800 ms overlap gives 4200.
      for (int i = 0; i<slideshow.size(); ++i) {
        if (VideoThumbnails.isVideoPath(slideshow.getSlide(i).getBackground().getPath())) {
          durations[i] = Math.max(100, durations[i] - overlapDurations[i]);
        }
      }
    }
    
  }
  
  /**
   * Clamps the point to [0.5/zoom, 1 - 0.5/zoom], then mirrors it around 0.5 scaled by zoom. Zoom
   * 1.25 and position 0.9 clamp to 0.6 and return 0.375. Zoom 1 always returns 0.5.
   */
  private static float centeredPosition(float position, float zoom) {
    float LIMIT = 0.5f / zoom;
    float center = Interpolation.clamp(position, LIMIT, 1 - LIMIT);
    center = (0.5f - center) * (zoom) + 0.5f;
    return center;
  }

  @Override
  public VideoTimeline buildTimeline(RenderContext renderContext) {
    VideoTimeline timeline = new VideoTimeline(renderContext.getScale());
    Slideshow slideshow = renderContext.getSlideshow();
    int def = slideshow.getThemeColor();
    
    TransitionPlan plan = new TransitionPlan(slideshow);
    float aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
    int timeMs = 0;
    TimelineLayer prevLayer = null;
    
    for (int index = 0; index < slideshow.size(); ++index) {
      Slide s = slideshow.getSlide(index);
      
      Random rand = new Random(slideshow.getSlide(index).getBackground().getPath().hashCode() + s.getDurationMs()*17);
 
      
      // The layer runs into the next slide's prelude, while timeMs advances only by the plan
      // duration, so consecutive slides share that stretch.
      int slideDuration = plan.durations[index] + plan.overlapDurations[index];
      TimelineLayer slide = SlideLayers.createSlideLayer(timeline, renderContext, index, timeMs, slideDuration);
      
      String transitionId = plan.transitionIds[index];
      TransitionRegistry registry = TransitionRegistry.getInstance();
      app.video.transition.Transition transition = registry.getByName(transitionId);
      if (transition == null) {
        ReporterHolder.getReporter().log("Could not find transition [" + transitionId + "]");
        transition = registry.getFirst();
      }
      transition.apply(renderContext.getContext(), timeline, prevLayer, slide, plan.durations[index], def, rand);
      
    
      // The next slide's transition decides how this slide may leave. This lookup has no fallback,
      // and a missing transition does not block motion.
      app.video.transition.Transition exitTransition = null;
      if (index < plan.transitionIds.length - 1) {
        exitTransition = registry.getByName(plan.transitionIds[index + 1]);
      }
      
      boolean animateImage = slideshow.isAllowPanAndZoomOnImages() & s.isAllowPanAndZoom() & (slide instanceof TrimmedClip || slide instanceof VideoObject);
      
      animateImage &= plan.durations[index] > 800;
      animateImage &= transition.getEntryMotion() != app.video.transition.Transition.EntryMotion.DO_NOT_MOVE;
      
      animateImage &= exitTransition == null || exitTransition.getExitMotion() != app.video.transition.Transition.ExitMotion.DO_NOT_MOVE;
      
      
      float scale = 1f;
      Float zoom = null;
      float angle = 0;
      
      // Motion runs from the transition's offset to the end of the plan duration, and it needs
      // more than 800 ms in that range.
      int startTimeMs = timeMs + plan.offsets[index];
      int endTime = timeMs + plan.durations[index];
      
      if (animateImage) {

          if (transition.getEntryMotion() == app.video.transition.Transition.EntryMotion.START_MOVING_IMMEDIATELY) {
          startTimeMs = timeMs;
          }

          if (exitTransition != null && exitTransition.getExitMotion() == app.video.transition.Transition.ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS) {
              endTime = timeMs + slideDuration;
          }
          if (endTime - startTimeMs > 800) {
              // Trimmed clips get zoom 0 and scale 1, so they neither grow nor pan.
              if (slide instanceof TrimmedClip) {
                  zoom = 0f;
                  scale = 1;
              } else {
                  zoom = 0.02f;
                  // Without a chosen center (-1), the slide grows to 1.08 along a random angle
                  // from nextFloat. With a center, the scale goes from 1.1 at the middle to 1.5 at
                  // a corner (distance sqrt(0.5)).
                  if (s.getPanAndZoomCenterX() == -1f) {
                      scale = 1.08f;
                      angle = rand.nextFloat();
                  } else {

                      float distanceToCenter = (float) Math.hypot(s.getPanAndZoomCenterX() - 0.5f, s.getPanAndZoomCenterY() - 0.5f);
                      scale = Interpolation.remap(0f, (float)Math.sqrt(0.5), distanceToCenter, 1.1f, 1.5f);
                      angle = 0;
                  }
              }
              slide.animateScaleX(startTimeMs + 1, 1f);
              slide.animateScaleX(endTime, scale, accelerateDecelerate);
          }
      }
      
      int lastTimeMs = timeMs + plan.durations[index];
      
      // Without motion, scale is still 1, so this range is 1 to 1.
      slide.setScaleXRange(1f, scale);

      

      
      if (zoom != null) {
          float dx, dy;
          if (s.getPanAndZoomCenterX() == -1f) {
          dx = (zoom == 0) ? 0 : zoom * FloatMath.cos(angle);
          dy = (zoom == 0) ? 0 : zoom * FloatMath.sin(angle);
          // The 0.02 drift shrinks along the longer axis; at 16:9 and angle 0, dx becomes about
          // 0.011.
          if (aspectRatio < 1) {
              dy *= aspectRatio;
          } else if (aspectRatio > 1) {
              dx /= aspectRatio;
          }
          } else {
              float x = s.getPanAndZoomCenterX();
              float y = s.getPanAndZoomCenterY();
              x = centeredPosition(x, scale);
              y = centeredPosition(y, scale);
              // Turns the 0..1 center into a -1..1 offset, with y flipped and divided by the
              // aspect ratio. For example, x 0.9 at scale 1.25 gives 0.375, which gives dx -0.25.
              dx = 2 * x - 1;
              dy = -(2 * y - 1) / aspectRatio;
          }

          slide.setPositionBounds(0, 0, dx, dy);

          slide.animatePosition(startTimeMs + 1, 0, 0);
          slide.animatePosition(endTime, dx, dy, accelerateDecelerate);
      }
      
      SlideTitle title = s.getTitle();
      if (title != null) {
        SlideEffect textEffect = TitleStyles.getInstance().getStyle(title.getStyleId());
        Random r = new Random(s.getBackground().getPath().hashCode() + s.getDurationMs()*13);
        EffectContext effectContext = new EffectContext(title, slideshow.getThemeColor(), r);
        // The text runs from the motion start to the end of the plan duration and never enters the
        // overlap.
        textEffect.addAnimatedLayer(renderContext.getContext(), timeline, startTimeMs, lastTimeMs - startTimeMs, effectContext);
      }
      
      timeMs += plan.durations[index];
      prevLayer = slide;
    }
        
        return timeline;
    }

    @Override
    public int getTotalDurationMs(Slideshow slideshow) {
      // Overlaps are not added because they lie inside the next slide's time.
      TransitionPlan plan = new TransitionPlan(slideshow);
      float totalDuration = 0;
      for (int i = 0; i<slideshow.size(); ++i) {
        totalDuration += plan.durations[i];
      }
      return (int) totalDuration;
    }

 }
