/*
 * Blends slides through a ripple effect, with both layers rippling over the same span. The
 * outgoing layer's offset ramps up in the first quarter, the incoming layer's offset ramps down in
 * the last quarter, and the incoming layer fades in. A ripple sound is always added at the
 * transition start. The outgoing slide keeps moving, and the incoming one starts moving
 * immediately.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SoundEffect;
import geometry.FloatMath;

import java.util.Random;

public class RippleTransition extends Transition {

  public static RippleTransition INSTANCE = new RippleTransition();


  private RippleTransition() {
    super("ripple:", EffectResources.rippleTransition);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }

  private int computeDuration(int slideDuration) {
    // 33% of the slide, capped at 4000, so 3000 gives 990. Both the prelude and the total length
    // use it.
    return FloatMath.min(4000,  (int) (slideDuration * 0.33f));
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    int rippleFrames = getPreludeDuration(totalFrames);
    int rippleStartFrame = incoming.getStartFrame();

    SoundEffect se = SoundEffect.RIPPLE;
    timeline.addText(se.getCode(), rippleStartFrame, se.getDurationMs(), AppStoragePaths.getSoundFile(context, se.getFileName()), se.getVolume());

    // Without an outgoing layer, only the incoming side ripples and fades in.
    if (outgoing != null) {
      outgoing.addEffectRange(TimelineLayer.RippleType.RIPPLE, rippleStartFrame, rippleStartFrame + rippleFrames);
      outgoing.animateOffset(rippleStartFrame, 0);
      // Quarters use integer division: 990 frames gives 247, so the incoming hold ends at 741, not
      // 742.
      outgoing.animateOffset(rippleStartFrame + rippleFrames / 4, 1);
      outgoing.animateOffset(rippleStartFrame + rippleFrames, 1);
    }

    incoming.animateAlpha(rippleStartFrame, 0);
    // Alpha reaches only 0.25 by the halfway point, so most of the fade-in happens in the second
    // half.
    incoming.animateAlpha(rippleStartFrame + rippleFrames / 2, 0.25f);
    incoming.animateAlpha(rippleStartFrame + rippleFrames, 1);
    incoming.addEffectRange(TimelineLayer.RippleType.RIPPLE, rippleStartFrame, rippleStartFrame + rippleFrames);
    incoming.animateOffset(rippleStartFrame, 1);
    incoming.animateOffset(rippleStartFrame + 3 * (rippleFrames / 4), 1);
    incoming.animateOffset(rippleStartFrame + rippleFrames, 0);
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
