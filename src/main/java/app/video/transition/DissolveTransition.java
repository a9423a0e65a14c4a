/*
 * Fades the entering clip in from fully transparent to opaque across the prelude. The main
 * duration equals the prelude, which is half the slowdown capped at 1400.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class DissolveTransition extends Transition {
  public static DissolveTransition INSTANCE = new DissolveTransition();

  private DissolveTransition() {
    super("dissolve:", EffectResources.transitionDissolve);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }


  @Override
  public void apply(Context context, VideoTimeline videoTimeline, TimelineLayer exitingMediaClip, TimelineLayer enteringMediaClip, int timelineIndex, int aspectRatioIndex, Random rand) {
    // timelineIndex serves as the slowdown here.
    int preludeDuration = getPreludeDuration(timelineIndex);
    int transitionIndex = enteringMediaClip.getStartFrame();

    enteringMediaClip.animateAlpha(transitionIndex, 0f);

    transitionIndex += preludeDuration;
    // With only these two keys the alpha change spans the whole prelude, for example 1000 for
    // slowdown 2000.
    enteringMediaClip.animateAlpha(transitionIndex, 1f);
  }

  @Override
  public int getDuration(int slowdown) {
    return getPreludeDuration(slowdown);
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    return FloatMath.min(1400, (int) (0.5f * slowdown));
  }
}
