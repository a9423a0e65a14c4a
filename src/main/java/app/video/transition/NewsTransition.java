/*
 * Flings the incoming slide in like a spinning newspaper. The slide starts small, near the centre
 * at a random spot, upside down and transparent. It grows, spins three turns and lands centred,
 * while the outgoing slide dims to half. A paper-coloured border layer is then added around the
 * incoming slide. Duration and prelude are both a quarter of the slide, capped at 2000 ms.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SlideLayers;

import geometry.FloatMath;

import java.util.Random;

public class NewsTransition extends Transition {
  public static NewsTransition INSTANCE = new NewsTransition();
  private static final Interpolator interpolator = new AccelerateInterpolator();
  private static final int paperColor = Color.rgb(244, 244, 226);

  private NewsTransition() {
    super("news", EffectResources.NEWS_TRANSITION_ID);
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int scaleDuration(int duration) {
    // A 4000 ms slide gives 1000 ms, and 10000 ms gives 2500, capped to 2000.
    return FloatMath.min((int)(duration * 0.25f), 2000); 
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

    int toF = fromF + transDuration;

    float w = currentLayer.getPreferredSize(context);

    float endX = VideoClipUtils.toTextScale(0.5f);
    float endY = VideoClipUtils.toTextSpeed(0.5f, w);
    
    // The start point varies by up to ±0.1 around the centre on each axis, in the same units as
    // endX and endY.
    float initX = VideoClipUtils.toTextScale(0.4f + random.nextFloat() * 0.2f);
    float initY = VideoClipUtils.toTextSpeed(0.4f + random.nextFloat() * 0.2f, w);


    currentLayer.animatePosition(fromF, initX, initY);
    currentLayer.animateScaleX(fromF, 0.1f);
    currentLayer.animateRotationZ(fromF, 180);
    currentLayer.animateAlpha(fromF, 0);
    

    currentLayer.animatePosition(toF, endX, endY);
    currentLayer.animateScaleX(toF, 1.0f, interpolator);
    // Three full turns end at 1080 degrees. The key one ms later sets 0, which is the same angle,
    // so the value resets without a visible jump.
    currentLayer.animateRotationZ(toF, 360 * 3);
    currentLayer.animateRotationZ(toF + 1, 0);
    // Targeting 2.0 instead of 1.0 makes the fade-in steeper; the key one ms later settles alpha
    // at 1.
    currentLayer.animateAlpha(toF, 2.0f);
    currentLayer.animateAlpha(toF + 1, 1.0f);
    
    // The first slide has no predecessor to dim.
    if (previousLayer != null) {
      previousLayer.animateAlpha(fromF, 1);
      previousLayer.animateAlpha(toF, 0.5f);
    }

    // 0.025 is the border width passed for the paper frame drawn around the incoming slide at its
    // preferred size.
    SlideLayers.createBorderLayer(vt, currentLayer, w, paperColor, 0.025f);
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
