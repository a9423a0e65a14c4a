/*
 * Swings the incoming slide into place by rotating it about the Z axis from plus or minus 90
 * degrees back to zero, with an overshoot. The sign depends on which of the two hinge sides the
 * instance was built with. The two shared instances are offered together through a cyclic
 * selector. The outgoing layer is left untouched and keeps moving until the transition ends.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import app.ids.EffectResources;
import app.slideshow.effects.Transitions;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class HingeTransition extends Transition {

  /**
   * Per-instance overshoot interpolator used for the final keyframe, so the slide swings slightly
   * past zero before settling.
   */
  private Interpolator interpolator = new OvershootInterpolator();

  private enum HingeSide {
    TOP_LEFT("hingeTL", EffectResources.hingeTopLeftTransition), TOP_RIGHT("hingeTR", EffectResources.hingeTopRightTransition);

    private String label;
    private int iconResId;

    HingeSide(String label, int iconResId) {
      this.label = label;
      this.iconResId = iconResId;
    }
  }

  public static HingeTransition leftInstance = new HingeTransition(HingeSide.TOP_LEFT);
  public static HingeTransition rightInstance = new HingeTransition(HingeSide.TOP_RIGHT);

  /**
   * Built after both instances above. Static fields initialise top to bottom, so placing this line
   * earlier would put nulls in the array.
   */
  public static Transitions.TransitionSelector hingeGroup = new Transitions.CyclicTransitionSelector(new Transition[]{leftInstance, rightInstance});

  private HingeSide side;

  private HingeTransition(HingeSide side) {
    super(side.label, side.iconResId);
    this.side = side;
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    int entryFrame = incoming.getStartFrame();
    int endFrame = entryFrame + getPreludeDuration(totalFrames);

    float z;
    float angle;
    switch (side) {
      case TOP_LEFT:
        z = -1f;
        angle = -90;
        break;
      case TOP_RIGHT:
        z = 1;
        angle = +90;
        break;
      default:
        z = 0;
        angle = 0;
    }

    // The side-dependent angle and a z of -1 or 1 are passed here before the two rotation
    // keyframes are added.
    incoming.animateRotationZAround(angle, 0, z, -1, null);

    incoming.animateRotationZ(entryFrame, angle);
    incoming.animateRotationZ(endFrame, 0, interpolator);

  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    // 30% of the slide, capped at 500: 1000 gives 300, and 2000 gives 600, capped to 500.
    // getDuration returns the same value.
    return FloatMath.min(500, (int) (slideDuration * 0.3f));
  }

  @Override
  public int getDuration(int slideDuration) {
    return getPreludeDuration(slideDuration);
  }
}
