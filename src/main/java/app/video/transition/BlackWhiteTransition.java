/*
 * Crossfades through black and white. The outgoing slide drains to grey over the first quarter,
 * and the incoming slide fades in by the halfway point, still grey, then regains its colour by the
 * end. Both timing methods return half the slide duration, capped at 8000 ms.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.ColorMatrix;

import app.ids.EffectResources;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;

import java.util.Random;

public class BlackWhiteTransition extends Transition {
  public static BlackWhiteTransition INSTANCE = new BlackWhiteTransition();

  private BlackWhiteTransition() {
    super("bw:", EffectResources.BLACK_WHITE_TRANSITION_ID);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }

  /**
   * A 4000 ms slide gives 2000 ms, so the keyframes below fall at +500, +666, +1000 and +2000 ms
   * from the start frame.
   */
  private int scaleDuration(int duration) {
    return FloatMath.min(8000, (int)(duration * 0.5f)); 
  }

  @Override
  public void apply(Context context,
                    VideoTimeline vt,
                    TimelineLayer previousLayer,
                    TimelineLayer currentLayer,
                    int duration,
                    int color,
                    final Random random) {
    int transDuration = scaleDuration(duration);
    int fromF = currentLayer.getStartFrame();
    ColorMatrix identityMatrix = new ColorMatrix();
    ColorMatrix blackWhiteMatrix = VideoFilters.getFilterMatrix(VideoFilters.FilterType.B_W.name());

    // With no previous slide, only the incoming colour restore is keyed.
    if (previousLayer != null) {
      previousLayer.animateColorMatrix(fromF, identityMatrix);
      previousLayer.animateColorMatrix(fromF + (transDuration / 4), blackWhiteMatrix);
      previousLayer.animateColorMatrix(fromF + (transDuration / 2), blackWhiteMatrix);
      // Two zero keys hold the incoming slide hidden for the first third. Alpha then reaches 1 at
      // the half, over the already grey outgoing slide.
      currentLayer.animateAlpha(fromF, 0);
      currentLayer.animateAlpha(fromF + (transDuration / 3), 0);
      currentLayer.animateAlpha(fromF + (transDuration / 2), 1);
    }

    currentLayer.animateColorRange(blackWhiteMatrix, identityMatrix);

    // Grey at the midpoint, when the incoming slide becomes fully visible, back to the identity
    // matrix at the end.
    currentLayer.animateColorMatrix(fromF + (transDuration / 2), blackWhiteMatrix);
    currentLayer.animateColorMatrix(fromF + transDuration, identityMatrix);
  }

  @Override
  public int getDuration(int slideDurationMs) {
    return scaleDuration(slideDurationMs);
  }

  @Override
  public int getPreludeDuration(int slideDurationMs) {
    return scaleDuration(slideDurationMs);
  }
}
