/*
 * Spins the slides about the Y axis like a card. A clone of the outgoing slide turns edge-on while
 * shrinking to 0.8 and centring. Then a clone of the incoming slide turns in from the other side
 * while growing back to full size. The real incoming layer stays hidden until both clones finish.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;
import geometry.Point2;

import java.util.Random;

public class Rotate3dTransition extends Transition {
  public static Rotate3dTransition INSTANCE = new Rotate3dTransition();

  private Rotate3dTransition() {
    super("r3d", EffectResources.rotate3dTransition);
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int computeDuration(int slideDuration) {
    // 33% of the slide, capped at 900, so 2000 gives 660.
    return FloatMath.min(900, (int) (slideDuration * 0.33f));
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    int entryFrame = incoming.getStartFrame();
    int transitionDuration = computeDuration(totalFrames);
    int exitEndFrame = entryFrame + transitionDuration;

    float scale = 0.8f;
    int rotateOutDuration;
    if (outgoing != null) {
      // In that example the outgoing half gets 330 of the 660 frames. The incoming clone gets the
      // rest, or the whole span when there is no outgoing layer.
      rotateOutDuration = transitionDuration / 2;
      TimelineLayer exiting = outgoing.cloneWithRange(entryFrame, rotateOutDuration);
      timeline.addClip(exiting);

      // The starting scale and position are sampled at the transition's end frame.
      exiting.setScaleXRange(exiting.getScaleXAt(exitEndFrame), scale);
      Point2 p = exiting.getPositionAt(exitEndFrame);
      exiting.setPositionBounds(p.x, p.y, 0, 0);

      exiting.setRotationYOffset(0f, 90f);
    } else {
      rotateOutDuration = 0;
    }

    TimelineLayer enter = incoming.cloneWithRange(entryFrame + rotateOutDuration, transitionDuration - rotateOutDuration);
    timeline.addClip(enter);

    enter.setScaleXRange(scale, 1f);
    enter.setPosition(0, 0);
    enter.setRotationYOffset(-90f, 0f);

    // Held at zero until the last frame before the end, so only the clones are visible.
    incoming.animateAlpha(entryFrame, 0f);
    incoming.animateAlpha(exitEndFrame - 1, 0f);
    incoming.animateAlpha(exitEndFrame, 1f);
  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    // No prelude; getDuration carries the full length.
    return 0;
  }

  @Override
  public int getDuration(int slideDuration) {
    return computeDuration(slideDuration);
  }
}
