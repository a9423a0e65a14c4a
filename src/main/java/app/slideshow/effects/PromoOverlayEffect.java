/*
 * Adds a promo gradient over most of the video and a promo clip over the last 2500 ms, but only
 * once hardware encoding has been tested. The overlay is added only when the install time is after
 * a fixed cutoff instant. The end clip is added whenever the video is longer than 2500 ms.
 */
package app.slideshow.effects;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.AppPreferences;

import java.util.GregorianCalendar;

/**
 * Shows a promo overlay on the video and a promo clip at its end
 */
public class PromoOverlayEffect extends Effect {

  private static final Interpolator decelerate = new DecelerateInterpolator();
  /**
   * Installs after this instant get the promo overlay.
   */
  private static final long cutoffTime = new GregorianCalendar(2017, 8, 30).getTime().getTime();

  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    int totalTime = timeline.getDuration();

    // Nothing is added until the encoding-tested preference is set.
    if (!AppPreferences.getInstance(context.getContext()).isHwEncodingTested()) {
      return;
    }

    final float timelineScale = context.getScale();

    float textMargin = timelineScale * 0.125f;
    int promoClipShowDuration = 2500;

    // Videos over 2500 ms keep their last 2500 ms for the end clip and give the overlay the rest,
    // e.g. 10000 ms gives a 7500 ms overlay; shorter videos get the overlay for the whole time and
    // no end clip.
    int promoVideoDuration = totalTime;
    if (totalTime > 2500) {
      promoVideoDuration = totalTime - promoClipShowDuration;
    } else {
      promoClipShowDuration = 0;
    }

    if (AppInfo.getInstallTime(context.getContext()) > cutoffTime) {
      VideoObject promoVideo = timeline.addGradientClip(EffectResources.promo_video,
          0,
          promoVideoDuration);

      float scale = VideoClipUtils.computeScale(1, 1, promoVideo.getPreferredSize(context.getContext()), timelineScale);
      promoVideo.setScaleX(1f);
      promoVideo.setPosition(0f, scale);
      promoVideo.setAlpha(.8f);
      // Only overlays longer than 2000 ms fade in, from 0 at their start to 0.8 at 800 ms; shorter
      // ones stay at 0.8 throughout.
      if (promoVideoDuration > 2000) {
        promoVideo.animateAlpha(0, 0);
        promoVideo.animateAlpha(800, 0.8f);
      }
    }

    if (promoClipShowDuration > 0) {
      VideoObject promoClip = timeline.addGradientClip(EffectResources.promo_clip,
          totalTime - promoClipShowDuration,
          promoClipShowDuration);

      final float y = VideoClipUtils.toTextSpeed(1 + textMargin / 2, timelineScale);
      final float width = VideoClipUtils.computeScale(1, 1, promoClip.getPreferredSize(context.getContext()), timelineScale);
      promoClip.setScaleX(1f);
      promoClip.setPositionBounds(0f, y, 0f, width);

      // The move starts 1500 ms before the end, which is 1000 ms after the 2500 ms clip appears.
      promoClip.animatePosition(totalTime - 1500, 0, width, decelerate);

    }
  }
}
