/*
 * Builds an airplane fly-by between two slides: a gradient sky strip and a plane clip slide
 * horizontally across the frame, with a colour clip behind them. The outgoing slide freezes and
 * the incoming slide starts moving only after the effect ends. Clip length, duration and prelude
 * all come from one rule: 30% of the slide duration, capped at 1200 ms.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public class AirplaneTransition extends Transition {
  public static AirplaneTransition INSTANCE = new AirplaneTransition();

  private AirplaneTransition() {
    super("airplane", EffectResources.AIRPLANE_TRANSITION_ID);
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * For example, 3000 ms gives 900 ms, while 5000 ms gives 1500 ms, which the cap cuts to 1200.
   */
  private int scaleDuration(int duration) {
    return Math.min(1200, (int)(duration * 0.3f)); 
  }

  @Override
  public void apply(Context context,
                    VideoTimeline vt,
                    TimelineLayer previousLayer,
                    TimelineLayer currentLayer,
                    int duration,
                    int color,
                    final Random random) {
    int fromF = currentLayer.getStartFrame();
    int transDuration = scaleDuration(duration);
    VideoObject sky = vt.addGradientClip(EffectResources.AIRPLANE_COLOR, fromF, transDuration);
    float w = sky.getPreferredSize(context);
    float worldWidth = vt.getAspectRatio();
    final float border = 1f;
    float skyScale = VideoClipUtils.divide(w, worldWidth);
    sky.setScaleX(skyScale);
    // One unit of border past the scaled sky width, so the strip starts fully off one side and
    // ends fully off the other as it moves from +px to -px.
    float px = skyScale * w + border;
    sky.setPositionBounds(px, 0, -px, 0);
    int lIndex = vt.indexOfClip(currentLayer);

    // The insert after the current layer goes first, so lIndex still names the current layer's
    // slot when the plane goes in at lIndex.
    vt.insertColorClipAt(lIndex + 1, fromF, transDuration);
    TimelineLayer plane = vt.insertMovieClipAt(lIndex, fromF, transDuration);

    final float planeScale = 2.5f;
    plane.setScaleX(planeScale);
    // The plane's bounds are the sky's bounds shifted by planeScale plus this term, so the plane
    // keeps a fixed lag behind the sky.
    float waterW = (w - 1) / worldWidth;
    plane.setPositionBounds(
        px + planeScale + waterW,
        0,
        -px + planeScale + waterW,
        0);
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
