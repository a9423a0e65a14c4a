/*
 * Defines the "cut" transition as one shared instance. apply leaves the timeline and both clips
 * untouched, and both the main and the prelude duration are zero for every slowdown, so nothing is
 * scheduled between the two clips.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class CutTransition extends Transition {
  public static CutTransition INSTANCE = new CutTransition();

  private CutTransition() {
    super("cut", EffectResources.transitionCut);
  }

  @Override
  public void apply(Context context, final VideoTimeline videoTimeline, final TimelineLayer exitingMediaClip, final TimelineLayer enteringMediaClip, final int timelineIndex, final int aspectRatioIndex, final Random rand) {
  }

  @Override
  public int getDuration(int slowdown) {
    return 0;
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    return 0;
  }
}
