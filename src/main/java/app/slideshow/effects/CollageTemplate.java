/*
 * Builds a slideshow timeline in which the current slide grows to a large view while the next one
 * waits as a small faded tile, and finished slides shrink aside and fade out. Three passes walk
 * the slides, and each restarts timeMs at 0 so all of them compute the same start times. The first
 * pass adds a faint preview of the next slide just before a slide begins. The second moves that
 * preview to a waiting spot and holds it there. The third animates each slide in, fills its span
 * and ages it over up to three later slides.
 */
package app.slideshow.effects;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TrimmedClip;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import java.util.Random;

 public class CollageTemplate extends Transitions{
    
    private static final Interpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
    private static final Interpolator decelerate = new DecelerateInterpolator();
    private static final Interpolator accelerate = new AccelerateInterpolator();
    
    /**
     * Only TrimmedClip layers are changed: each gets its own start frame and duration registered
     * as an excluded range.
     */
    private void refreshSize(TimelineLayer clip) {
        if (!(clip instanceof TrimmedClip)) {
            return;
        }
        ((TrimmedClip)clip).addExcludedRange(clip.getStartFrame(), clip.getDuration());
    }

    @Override
    public VideoTimeline buildTimeline(RenderContext renderContext) {
        float scale = renderContext.getScale();
        VideoTimeline timeline = new VideoTimeline(scale);
        Slideshow slideshow = renderContext.getSlideshow();

        // Fade and wipe lengths come from getMinSlideDurationMs, so they are the same for every
        // slide. A 3000 ms minimum gives a 600 ms fade and a 450 ms wipe.
        final float slideDurationMs = renderContext.getMinSlideDurationMs();
        final int fadeDurationMs = (int) (0.20f * slideDurationMs);
        final int wipeDurationMs = (int) (0.15f * slideDurationMs);

        int timeMs = 0;
        for (int i = 0; i<slideshow.size(); ++i) {
            final int durationMs = renderContext.getSlideDurationMs(i);
            // The last slide has no next slide to preview. The first slide is skipped because
            // timeMs is 0 there, and the preview would start at a negative time. timeMs still
            // advances in both cases.
            if ((i + 1 >= slideshow.size()) || (timeMs <= 0)) {
                timeMs += durationMs;
                continue;
            }
            
            // briefly show the next slide before the current one starts
            TimelineLayer prevSlide = SlideLayers.createSlideLayer(timeline, renderContext, i+1, timeMs - fadeDurationMs, fadeDurationMs);
            refreshSize(prevSlide);
            // The preview fades in from 0 to 0.5 at (0.90, 0.56) with scale 0.18, which are the
            // values the second pass starts from.
            prevSlide.setPosition(
                    VideoClipUtils.toTextScale(0.90f),
                    VideoClipUtils.toTextSpeed(0.56f, scale));
            prevSlide.setScaleX(0.18f);
            prevSlide.setAlphaRange(0f, 0.5f);
            
            timeMs += durationMs;
        }
        
        
        timeMs = 0;
        for (int i = 0; i<slideshow.size(); ++i) {
            final int durationMs = renderContext.getSlideDurationMs(i);
            if (i + 1 >= slideshow.size()) {
                break;
            }
            
            // show next slide behind the current one
            TimelineLayer nextSlide = SlideLayers.createSlideLayer(timeline, renderContext, i + 1, timeMs, fadeDurationMs);
            refreshSize(nextSlide);
            // During slide i's entry fade, the tile of slide i+1 moves on to (0.80, 0.55), scales
            // from 0.18 to 0.22 and brightens from 0.5 to 0.8.
            nextSlide.animatePositionBounds(
                    VideoClipUtils.toTextScale(0.90f), VideoClipUtils.toTextSpeed(0.56f, scale),
                    VideoClipUtils.toTextScale(0.80f), VideoClipUtils.toTextSpeed(0.55f, scale),
                    accelerateDecelerate);
            nextSlide.animateScaleXRange(0.18f, 0.22f, accelerateDecelerate);
            nextSlide.setAlphaRange(0.5f, 0.8f);
            
            
            // Holds slide i+1 at the waiting spot for the rest of slide i. The third pass later
            // starts that slide from exactly these values.
            TimelineLayer slideBehind = SlideLayers.createSlideLayer(timeline, renderContext, i+1, timeMs + fadeDurationMs, durationMs - fadeDurationMs);
            refreshSize(slideBehind);
            slideBehind.setPosition(VideoClipUtils.toTextScale(0.80f), VideoClipUtils.toTextSpeed(0.55f, scale));
            slideBehind.setScaleX(0.22f);
            slideBehind.setAlpha(0.8f);

            timeMs += durationMs;
        }

        timeMs = 0;
        for (int i = 0; i<slideshow.size(); ++i) {
            final int durationMs = renderContext.getSlideDurationMs(i);
            // Entry: during the fade the slide moves from the waiting spot to (0.50, 0.50), scales
            // from 0.22 to 0.40 and brightens from 0.8 to 1.
            TimelineLayer slide = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs, fadeDurationMs);
            refreshSize(slide);
            slide.animatePositionBounds(
                    VideoClipUtils.toTextScale(0.80f), VideoClipUtils.toTextSpeed(0.55f, scale),
                    VideoClipUtils.toTextScale(0.50f), VideoClipUtils.toTextSpeed(0.50f, scale),
                    accelerateDecelerate);
            slide.animateScaleXRange(0.22f, 0.40f, accelerateDecelerate);
            slide.setAlphaRange(0.80f, 1f);
            
            // The slide's span is four back-to-back clips (fade, wipe, hold, wipe) that add up to
            // durationMs. For example, 3000 ms with a 600 ms fade and 450 ms wipes leaves a 1500
            // ms hold.
            TimelineLayer wiper = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + fadeDurationMs, wipeDurationMs);
            wiper.setPosition(0, 0);
            wiper.animateScaleXRange(0.40f, 0.90f, decelerate);
            
            TimelineLayer colorBackgroundSlide = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + fadeDurationMs + wipeDurationMs, durationMs - fadeDurationMs - wipeDurationMs*2);
            colorBackgroundSlide.setPosition(0, 0);
            colorBackgroundSlide.setScaleXRange(0.90f, 0.95f);
            
            // The closing wipe ends the slide at scale 0.40 at the origin, which is where the move
            // aside begins.
            TimelineLayer wiper2 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + durationMs - wipeDurationMs, wipeDurationMs);
            wiper2.setPosition(0, 0);
            wiper2.animateScaleXRange(0.95f, 0.40f, accelerate);

            Slide s = slideshow.getSlide(i);
            SlideTitle title = s.getTitle();
            if (title != null) {
              SlideEffect textEffect = TitleStyles.getInstance().getStyle(title.getStyleId());
              // Seeding from the background path's hash and the duration repeats the title's
              // random choices on every rebuild, and it needs a non-null background path.
              Random r = new Random(s.getBackground().getPath().hashCode() + s.getDurationMs()*13);
              EffectContext effectContext = new EffectContext(title, slideshow.getThemeColor(), r);
              textEffect.addAnimatedLayer(renderContext.getContext(), timeline, timeMs + fadeDurationMs, durationMs - fadeDurationMs, effectContext);
            }
                        
            timeMs += durationMs;
        
        
            
            
            // The last slide gets no collage steps after its closing wipe.
            if (i + 1 >= slideshow.size()) {
                continue;
            }
            // move the finished slide aside into the collage
            final int nextSlideDurationMs = renderContext.getSlideDurationMs(i+1);

            TimelineLayer nextSlide3 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs, fadeDurationMs);
            refreshSize(nextSlide3);
            // While slide i+1 fades in, slide i moves from the origin to (0.19999999, 0.55),
            // shrinks from 0.40 to 0.22 and dims to 0.80.
            nextSlide3.animatePositionBounds(
                    0, 0,
                    VideoClipUtils.toTextScale(0.19999999f), VideoClipUtils.toTextSpeed(0.55f, scale),
                    accelerateDecelerate);
            nextSlide3.animateScaleXRange(0.40f, 0.22f, accelerateDecelerate);
            nextSlide3.setAlphaRange(1f, 0.80f);

            // The hold lasts for the rest of slide i+1, so its length comes from the next slide's
            // duration.
            TimelineLayer colorBackgroundSlide3 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + fadeDurationMs, nextSlideDurationMs - fadeDurationMs);
            refreshSize(colorBackgroundSlide3);
            colorBackgroundSlide3.setPosition(VideoClipUtils.toTextScale(0.19999999f), VideoClipUtils.toTextSpeed(0.55f, scale));
            colorBackgroundSlide3.setScaleX(0.22f);
            colorBackgroundSlide3.setAlpha(0.80f);

            // With a slide two ahead, slide i steps to (0.099999994, 0.56) at scale 0.18 and alpha
            // 0.5, then holds there through slide i+2.
            if (i + 2 < slideshow.size()) {
                TimelineLayer nextSlide4 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + nextSlideDurationMs, fadeDurationMs);
                refreshSize(nextSlide4);
                nextSlide4.animatePositionBounds(
                        VideoClipUtils.toTextScale(0.19999999f), VideoClipUtils.toTextSpeed(0.55f, scale),
                        VideoClipUtils.toTextScale(0.099999994f), VideoClipUtils.toTextSpeed(0.56f, scale),
                        accelerateDecelerate);
                nextSlide4.animateScaleXRange(0.22f, 0.18f, accelerateDecelerate);
                nextSlide4.setAlphaRange(0.80f, 0.50f);

                final int nextNextSlideDurationMs = renderContext.getSlideDurationMs(i + 2);
                TimelineLayer colorBackgroundSlide4 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + nextSlideDurationMs + fadeDurationMs, nextNextSlideDurationMs - fadeDurationMs);
                refreshSize(colorBackgroundSlide4);
                colorBackgroundSlide4.setPosition(VideoClipUtils.toTextScale(0.099999994f), VideoClipUtils.toTextSpeed(0.56f, scale));
                colorBackgroundSlide4.setScaleX(0.18f);
                colorBackgroundSlide4.setAlpha(0.5f);
                
                // With a slide three ahead, slide i fades from 0.50 to 0.10 during that slide's
                // entry and then ends, so each slide lingers over at most three later slides.
                if (i + 3 < slideshow.size()) {
                    TimelineLayer nextSlide5 = SlideLayers.createSlideLayer(timeline, renderContext, i, timeMs + nextSlideDurationMs + nextNextSlideDurationMs, fadeDurationMs);
                    refreshSize(nextSlide5);
                    nextSlide5.setPosition(VideoClipUtils.toTextScale(0.099999994f), VideoClipUtils.toTextSpeed(0.56f, scale));
                    nextSlide5.setScaleX(0.18f);
                    nextSlide5.setAlphaRange(0.50f, 0.10f);
                }
            }
        }
        return timeline;
    }
 }
