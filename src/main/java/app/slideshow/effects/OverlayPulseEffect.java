/*
 * Adds two sets of pulsing light gradients, one at 0 and one at 90 degrees, plus a centre light
 * whose vertical span depends on the video length. applyEffect calls addPulseTrack once for each
 * rotation, with 4000 and 5000 ms intervals. It then derives the centre light's bounds from the
 * total duration.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.Interpolation;

/**
 * Adds pulsing color layers at two rotations and a centered color layer
 * on top of the video.
 */
public class OverlayPulseEffect extends Effect {
  /**
   * Splits totalTime into pulseNumber equal pulses plus a final leftover, e.g. 10001 ms at 4000 ms
   * gives 2 pulses of 5000 ms and a 1 ms leftover; each pulse adds one gradient moving from Y 0 to
   * 1.5 and one from -0.5 to 0.
   */
  static void addPulseTrack(RenderContext context, VideoTimeline timeline, int totalTime, int pulseInterval, int rotation) {
    // At least one pulse is used, so a totalTime shorter than the interval becomes a single pulse
    // of the whole length.
    int pulseNumber = Math.max(1, totalTime / pulseInterval);
    int durationPerPulse = totalTime / pulseNumber;

    int timeStart = 0;
    float timelineScale = context.getScale();
    for (int i = 0; i <= pulseNumber; i++) {
      int duration = i == pulseNumber ? totalTime - timeStart : durationPerPulse;
      // Zero-length pulses are skipped; this covers the leftover when totalTime divides evenly and
      // a totalTime of 0.
      if (duration > 0) {
        int colorResourceId = EffectResources.pulse_light;

        VideoObject firstPulse = timeline.addGradientClip(colorResourceId, timeStart, duration);
        firstPulse.setPositionBounds(0, 0, 0, VideoClipUtils.toTextSpeed(1.5f, timelineScale));

        float scale = Math.max(1, 1 / timelineScale);
        firstPulse.setScaleX(scale);
        firstPulse.setRotationZ(rotation);
        firstPulse.markReady();

        VideoObject secondPulse = timeline.addGradientClip(colorResourceId, timeStart, duration);
        secondPulse.setPositionBounds(0, VideoClipUtils.toTextSpeed(-.5f, timelineScale), 0, 0);
        secondPulse.setScaleX(scale);
        secondPulse.setRotationZ(rotation);
        secondPulse.markReady();
      }
      timeStart += duration;
    }
  }

  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    int totalTime = timeline.getDuration();
    addPulseTrack(context, timeline, totalTime, 4000, 0);
    addPulseTrack(context, timeline, totalTime, 5000, 90);

    float minAlpha = 0;
    float maxAlpha = .12f;
    float alphaStartTime = 3000;
    float alphaStopTime = 15000;

    // The duration is placed on the 3000 to 15000 ms range and clamped to 0..1, then turned into
    // alpha between 0 and 0.12; videos of 3000 ms or less give 0, those of 15000 ms or more give
    // 0.12.
    float alphaInterpolationTime = Interpolation.remap(alphaStartTime, alphaStopTime, totalTime, 0, 1);
    alphaInterpolationTime = Interpolation.clamp(alphaInterpolationTime, 0, 1);

    float alpha = Interpolation.remap(0, 1, alphaInterpolationTime, minAlpha, maxAlpha);

    VideoObject centerColor = timeline.addGradientClip(EffectResources.center_light, 0, totalTime);

    float timelineScale = context.getScale();

    // alpha is subtracted from the end Y, so longer videos pull the centre light's end bound from
    // 0.9 down to as low as 0.78.
    centerColor.setPositionBounds(0, VideoClipUtils.toTextSpeed(.9f, timelineScale),
        0, VideoClipUtils.toTextSpeed(.9f - alpha, timelineScale));
    centerColor.setScaleX(Math.max(1, 1 / timelineScale));
    centerColor.markReady();
  }
}
