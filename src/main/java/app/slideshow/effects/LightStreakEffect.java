/*
 * Decorates a finished timeline with a gradient background, two pulse tracks and a random run of
 * light streaks. Timelines of at least 3000 ms also get a glow and a lens flare that fill the last
 * two seconds. All random values come from renderContext.randomFloat.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

public class LightStreakEffect extends Effect {
  /**
   * Builds one 1000 ms streak from two clip pairs that run together. A large pair around a random
   * point grows to 0.3 while turning from 0 to 70, then shrinks while turning from 70 to 140. A
   * smaller pair, peaking at 0.1, sits diagonally beside it.
   */
  private void addLightStreak(RenderContext renderContext, VideoTimeline timeline, int timeMs, MediaSource src) {
    float scale = renderContext.getScale();
    float x = renderContext.randomFloat(0.15f, 0.85f);
    float y = renderContext.randomFloat(0.15f, 0.85f);
    float px = VideoClipUtils.toTextScale(x);
    float py = VideoClipUtils.toTextSpeed(y, scale);
    int streakLength = 500;
    TimelineLayer streak = timeline.addSourceClip(src, timeMs, streakLength);
    streak.setPosition(px, py);

    streak.setScaleXRange(0, 0.3f);
    streak.setRotationZOffset(0, 70);
    streak.setAlphaRange(0.5f, 1f);

    timeMs += streakLength;
    
    TimelineLayer streak2 = timeline.addSourceClip(src, timeMs, streakLength);
    streak2.setPosition(px, py);

    streak2.setScaleXRange(0.3f, 0f);
    streak2.setRotationZOffset(70, 140);
    streak2.setAlphaRange(1f, 0.5f);

    // round() of a value in 0..1 is 0 or 1, so each offset is either -0.075 or +0.075.
    float ox = 0.15f * Math.round(renderContext.randomFloat(0, 1)) - 0.075f;
    float oy = 0.15f * Math.round(renderContext.randomFloat(0, 1)) - 0.075f;
    
    px += ox;
    py += oy;
    streakLength = 500;
    // timeMs was advanced by 500 above, so subtracting 500 starts the small pair together with the
    // large one.
    streak = timeline.addSourceClip(src, timeMs - streakLength, streakLength);
    streak.setPosition(px, py);

    streak.setScaleXRange(0, 0.1f);
    streak.setRotationZOffset(0, 70);
    streak.setAlphaRange(0.5f, 1f);
    
    streak2 = timeline.addSourceClip(src, timeMs, streakLength);
    streak2.setPosition(px, py);
    streak2.setScaleXRange(0.1f, 0f);
    streak2.setRotationZOffset(70, 140);
    streak2.setAlphaRange(1f, 0.5f);
  }

  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
    int duration = timeline.getDuration();
    float scale = renderContext.getScale();
    TimelineLayer layer = timeline.insertGradientClip(0, EffectResources.streakBackground, 0, duration);
    layer.setPosition(0, 0);
    layer.setScaleX(Math.max(1, 1/scale));
    
    int pulseWidth = 6000;
    int pulseTimeMs = 7000;
    OverlayPulseEffect.addPulseTrack(renderContext, timeline, duration, pulseWidth, 0);
    OverlayPulseEffect.addPulseTrack(renderContext, timeline, duration, pulseTimeMs, 270);
    


    // streaks
    MediaSource src = new TintedResourceImage(EffectResources.streak);
    int startMs = 0;
    int numberOfStreaks = (int)renderContext.randomFloat(4, 9);
    // For example, 20000 ms and 5 streaks give 3800 ms windows. Each streak starts at random
    // inside its window, and the next window opens 2000 ms after that start, so the 1000 ms
    // streaks never overlap. A 3000 ms timeline gets 2000 ms windows and no streaks.
    int timeSpanMs = FloatMath.max((duration-1000)/numberOfStreaks, 2000); 
    while (startMs + timeSpanMs < duration - 2000) {
      int rndStartMs = (int) renderContext.randomFloat(startMs, startMs + timeSpanMs);
      addLightStreak(renderContext, timeline, rndStartMs, src);
      
      startMs = rndStartMs + 2000;
    }
    
    // The glow and flare start 2000 ms before the end, so shorter timelines skip them.
    if (duration < 3000) {
      return;
    }
    
    // light glow
    MediaSource glowSrc = new TintedResourceImage(EffectResources.glow);
    int startGlowMs = duration - 2000;
    int glowDuration = 500;
    TimelineLayer glow = timeline.addSourceClip(glowSrc, startGlowMs, glowDuration);
    glow.setPosition(0.5f, VideoClipUtils.toTextSpeed(0.75f, scale));
    glow.setScaleXRange(0.2f, 0.25f);
    glow.setAlphaRange(0.5f, 1f);
    
    // The 500 ms build-up plus the 1500 ms hold end exactly at the timeline's end.
    startGlowMs += glowDuration;
    glowDuration = 1500;
    glow = timeline.addSourceClip(glowSrc, startGlowMs, glowDuration);
    glow.setPosition(0.5f, VideoClipUtils.toTextSpeed(0.75f, scale));
    glow.setScaleX(0.25f);
    glow.setAlphaRange(1f, 1f);
    
    
      
    // lens flare
    MediaSource flareSrc = new TintedResourceImage(EffectResources.flare);
    startGlowMs = duration - 2000;
    glowDuration = 500;
    glow = timeline.addSourceClip(flareSrc, startGlowMs, glowDuration);
    glow.setPosition(0, VideoClipUtils.toTextSpeed(0.2f, scale));
    glow.setScaleXRange(0.8f, 0.9f);
    glow.setAlphaRange(0.5f, 1f);
    
    startGlowMs += glowDuration;
    glowDuration = 1500;
    glow = timeline.addSourceClip(flareSrc, startGlowMs, glowDuration);
    glow.setPosition(0, VideoClipUtils.toTextSpeed(0.2f, scale));
    glow.setScaleX(0.9f);
    glow.setAlphaRange(1f, 1f);
    
    
  }
}
