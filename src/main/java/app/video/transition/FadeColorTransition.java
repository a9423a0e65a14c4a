/*
 * Fades through a solid colour. A tiny black or white bitmap is added as a clip that turns from
 * transparent to opaque by the midpoint, while the entering clip stays hidden until one step after
 * it. The two shared instances differ only in their FadeColor, which also supplies the name and
 * resource id passed to the base class.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;

import app.ids.EffectResources;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class FadeColorTransition extends Transition {
  public static FadeColorTransition BLACK = new FadeColorTransition(FadeColor.BLACK);
  public static FadeColorTransition WHITE = new FadeColorTransition(FadeColor.WHITE);

  private FadeColor fadeColor;

  private FadeColorTransition(FadeColor fadeColor) {
    super(fadeColor.label, fadeColor.lightness);
    this.fadeColor = fadeColor;
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }

  private int durationFor(int slowdown) {
    return FloatMath.min(1400, (int) (.5f * slowdown));
  }

  @Override
  public void apply(Context context, final VideoTimeline videoTimeline, final TimelineLayer exitingMediaClip, final TimelineLayer enteringMediaClip, final int slowdown, final int aspectRatioIndex, final Random rand) {
    int maxSize = 32;
    // Height of the 32-pixel-wide colour bitmap, truncated: a preferred size of 1.778 gives 17.
    int h = (int) (maxSize / enteringMediaClip.getPreferredSize(context));
    // RGB_565 has no alpha channel, so transparency comes from the layer's alpha instead.
    Bitmap b = Bitmap.createBitmap(maxSize, h, Bitmap.Config.RGB_565);
    b.eraseColor(fadeColor.argb);

    // Slowdown 2000 gives 1000 and a midpoint of 500; large slowdowns cap at 1400.
    int duration = durationFor(slowdown);
    int midDuration = duration / 2;
    int transitionIndex = enteringMediaClip.getStartFrame();
    TimelineLayer blackLayer = videoTimeline.addBitmapClip(b, transitionIndex, duration);
    blackLayer.setScaleX(1.1f);
    blackLayer.setAlpha(0f);

    // Starting from alpha 0, the colour layer reaches full opacity at the midpoint.
    blackLayer.animateAlpha(midDuration + transitionIndex, 1f);

    enteringMediaClip.animateAlpha(transitionIndex, 0f);
    // Keys at the midpoint and one step later keep the clip hidden while the colour rises, then
    // switch it on at once.
    enteringMediaClip.animateAlpha(midDuration + transitionIndex, 0f);
    enteringMediaClip.animateAlpha(midDuration + transitionIndex + 1, 1f);
  }

  @Override
  public int getDuration(int slowdown) {
    // Main and prelude each report half of the colour clip's length, for example 500 + 500 for
    // slowdown 2000.
    return durationFor(slowdown) / 2;
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    return durationFor(slowdown) / 2;
  }

  private enum FadeColor {
    WHITE("fadeWhite", EffectResources.transitionFadeWhite, 0xFFFFFFFF),
    BLACK("fadeBlack", EffectResources.transitionFadeBlack, 0xFF000000);

    private String label;
    private int lightness;
    private int argb;

    private FadeColor(String label, int lightness, int argb) {
      this.label = label;
      this.lightness = lightness;
      this.argb = argb;
    }

  }
}
