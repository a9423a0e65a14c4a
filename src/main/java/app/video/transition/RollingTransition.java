/*
 * Rolls the incoming slide in as three vertical slices that start one after another. Each slice is
 * cloned from the incoming layer and slides by one third of the frame into its column. The real
 * incoming layer stays invisible until every slice has finished, then takes over. The outgoing
 * layer is left untouched and keeps moving until the end.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class RollingTransition extends Transition {
  public static RollingTransition INSTANCE = new RollingTransition();

  private static final Interpolator interpolator = new DecelerateInterpolator();

  private RollingTransition() {
    super("rolling", EffectResources.rollingTransition);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int computeDuration(int slideDuration) {
    // A third of the slide, capped at 800, in integer maths.
    return Math.min(800, slideDuration / 3);
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    int transitionDuration = computeDuration(totalFrames);
    // A 1500 slide gives a 500-frame transition and a delay of 166.
    int delayBetweenSlices = transitionDuration / 3;

    float f = 1f / 3f;

    int entryFrame = incoming.getStartFrame();
    // Slice i covers the i-th third of the frame and starts i delays late. Its length is shortened
    // by the same amount, so every slice ends on the same frame: 168, 334 and 500 frames for i =
    // 2, 1, 0.
    for (int i = 2; i >= 0; --i) {
      int startAt = entryFrame + delayBetweenSlices * i;
      int timelineFromStart = transitionDuration - delayBetweenSlices * i;

      TimelineLayer clip = incoming.cloneWithRange(startAt, timelineFromStart);
      timeline.addClip(clip);
      clip.setRect(i * f, 0, (i + 1) * f, 1);

      float fromX = VideoClipUtils.toTextScale((i - 0.5f) * f);
      float toX = VideoClipUtils.toTextScale((i + 0.5f) * f);

      clip.animatePositionBounds(fromX, 0, toX, 0, interpolator);
      // This extra keyframe makes each slice arrive one delay after it starts and hold there.
      clip.animatePosition(startAt + delayBetweenSlices, toX, 0, interpolator);

      clip.setScaleX(f);
      clip.setAlpha(1);
    }

    // Kept at zero until the frame before the end, so only the slices show during the roll.
    incoming.animateAlpha(entryFrame, 0);
    incoming.animateAlpha(entryFrame + transitionDuration - 1, 0);
    incoming.animateAlpha(entryFrame + transitionDuration, 1);
  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    return computeDuration(slideDuration);
  }

  @Override
  public int getDuration(int slideDuration) {
    return computeDuration(slideDuration);
  }
}
