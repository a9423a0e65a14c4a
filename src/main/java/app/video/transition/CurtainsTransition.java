/*
 * Opens the outgoing slide like curtains. The previous layer is cloned into four vertical quarter
 * strips, and each strip slides outward by one quarter of the width. The inner pair moves in the
 * first half and the outer pair in the second, uncovering the incoming slide from the centre. The
 * duration is the slide length capped at 1000 ms, with no prelude.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class CurtainsTransition extends Transition {
  public static CurtainsTransition INSTANCE = new CurtainsTransition();

  private CurtainsTransition() {
    super("curatins", EffectResources.CURTAINS_TRANSITION_ID);
    setExitMotion(ExitMotion.DO_NOT_MOVE);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }

  private int scaleDuration(int duration) {
    return Math.min(1000, duration);
  }

  @Override
  public void apply(Context context,
                    VideoTimeline vt,
                    TimelineLayer previousLayer,
                    TimelineLayer currentLayer,
                    int duration,
                    int color,
                    final Random random) {
    // Without an outgoing slide there is nothing to split, so nothing is added.
    if (previousLayer == null) {
      return;
    }

    int fromF = currentLayer.getStartFrame();
    int transDuration = scaleDuration(duration);
    final float quadrantDx = 1 / 4.0f;
    int duration2 = transDuration / 2;

    // b = 1 handles the inner strips (quarters 1 and 2), and b = 0 handles the outer strips
    // (quarters 0 and 3).
    for (int b = 1; b >= 0; b--) {
      // Outer strips wait half the transition before moving; their clones last the full length
      // instead of half.
      int offset = b == 0 ? duration2 : 0;
      // Positions are quarter centres: (3-b+0.5)/4 is the right strip's own quarter, and the final
      // value is one quarter further out. For b = 1 the raw values are 0.625 to 0.875; for b = 0
      // they are 0.875 to 1.125, which is off the frame.
      float initialX = VideoClipUtils.toTextScale((3 - b + 0.5f) * quadrantDx);
      float finalX = VideoClipUtils.toTextScale((3 - b + 1.5f) * quadrantDx);
      float initialOppositeX = VideoClipUtils.toTextScale((b + 0.5f) * quadrantDx);
      float finalOppositeX = VideoClipUtils.toTextScale((b - 0.5f) * quadrantDx);
      TimelineLayer clonedLeftBase = previousLayer.cloneWithRange(fromF, duration2 + offset);
      vt.addClip(clonedLeftBase);
      clonedLeftBase.setScaleX(quadrantDx);
      // Crops the clone to its own quarter of the source, so the four strips rebuild the outgoing
      // frame exactly.
      clonedLeftBase.setRect(b * quadrantDx, 0.0f, (b + 1) * quadrantDx, 1.0f);
      clonedLeftBase.setPositionBounds(initialOppositeX, 0.0f, finalOppositeX, 0.0f);
      // Pins the start position at fromF+offset, so the strip stays still until its half begins.
      clonedLeftBase.animatePosition(fromF + offset, initialOppositeX, 0);

      TimelineLayer clonedRightBase = previousLayer.cloneWithRange(fromF, duration2 + offset);
      vt.addClip(clonedRightBase);
      clonedRightBase.setScaleX(quadrantDx);
      clonedRightBase.setRect((3 - b) * quadrantDx, 0.0f, (4 - b) * quadrantDx, 1.0f);
      clonedRightBase.setPositionBounds(initialX, 0.0f, finalX, 0.0f);
      clonedRightBase.animatePosition(fromF + offset, initialX, 0);
    }
  }


  @Override
  public int getDuration(int slideDurationMs) {
    return scaleDuration(slideDurationMs);
  }

  @Override
  public int getPreludeDuration(int slideDurationMs) {
    return 0;
  }
}
