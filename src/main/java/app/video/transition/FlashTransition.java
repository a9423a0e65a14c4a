/*
 * Builds a flash-style cut for the slide timeline. When there is an outgoing layer, a short clone
 * of it collapses horizontally while drifting toward one random point. The incoming layer then
 * expands back out from that same point to the origin. The transition has no prelude, so its whole
 * length comes from computeDuration. The outgoing slide freezes when the transition starts, and
 * the incoming slide starts moving only after it ends.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;
import geometry.Point2;

import java.util.Random;

public class FlashTransition extends Transition {
  /**
   * Single shared instance; the private constructor keeps it the only one.
   */
  public static FlashTransition INSTANCE = new FlashTransition();

  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

  private FlashTransition() {
    super("flash", EffectResources.flashTransition);
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int computeDuration(int slideDuration) {
    // Takes 20% of the slide length, capped at 1000: a 3000 slide gives 600, and a 6000 slide
    // gives 1200, capped to 1000.
    return FloatMath.min((int) (slideDuration * .2), 1000);
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    int transitionStartFrame = incoming.getStartFrame();
    int transitionFrames = computeDuration(totalFrames);
    int transitionEndFrame = transitionStartFrame + transitionFrames;

    // Both draws fall in 0.1 to 0.9 before conversion and are taken in this order from the
    // supplied Random, so the same seed gives the same point.
    float positionX = VideoClipUtils.toTextScale(.1f + 0.8f * random.nextFloat());
    float positionY = VideoClipUtils.toTextSpeed(
            .1f + 0.8f * random.nextFloat(),
            incoming.getPreferredSize(context));

    // With no outgoing layer, the incoming one alone grows from zero width at the random point to
    // full width at the origin across the whole transition.
    if (outgoing == null) {
      incoming.animateScaleX(transitionStartFrame, 0, accelerateInterpolator);
      incoming.animateScaleX(transitionEndFrame, 1, accelerateInterpolator);
      incoming.animatePosition(transitionStartFrame, positionX, positionY, accelerateInterpolator);
      incoming.animatePosition(transitionEndFrame, 0f, 0f, accelerateInterpolator);
    } else {
      // The clone covers only the first half, using integer division (601 frames gives 300). It
      // collapses to zero width while moving toward the random point.
      TimelineLayer out = outgoing.cloneWithRange(transitionStartFrame, transitionFrames / 2);
      timeline.addClip(out);
      out.animateScaleXRange(out.getScaleXAt(transitionStartFrame), 0, decelerateInterpolator);
      Point2 pos = out.getPositionAt(transitionStartFrame);
      out.animatePositionBounds(pos.x, pos.y, positionX, positionY, decelerateInterpolator);

      // The incoming layer stays at zero width until halfway, so it is hidden while the clone
      // collapses, then it expands from the same point.
      incoming.animateScaleX(transitionStartFrame, 0, accelerateInterpolator);
      incoming.animateScaleX(transitionStartFrame + transitionFrames / 2, 0, accelerateInterpolator);
      incoming.animateScaleX(transitionEndFrame, 1, accelerateInterpolator);
      incoming.animatePosition(transitionStartFrame + transitionFrames / 2, positionX, positionY, accelerateInterpolator);
      incoming.animatePosition(transitionEndFrame, 0f, 0f, accelerateInterpolator);
    }
  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    // No prelude: the whole transition counts toward getDuration.
    return 0;
  }

  @Override
  public int getDuration(int slideDuration) {
    return computeDuration(slideDuration);
  }
}
