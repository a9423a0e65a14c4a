/*
 * Describes a family of transitions that reveal the incoming slide through an animated alpha mask,
 * and for some styles draw an extra overlay clip on top. Each MaskType constant bundles the mask
 * and overlay factories, blur size, maximum length, title resource and optional sound. One shared
 * MaskTransition is made per constant, and related instances are grouped into cyclic selectors,
 * two of which mix in sliding effects from other classes. At apply time the sound, mask and
 * overlay all start on the incoming layer's first frame, and the mask and overlay last for the
 * prelude length.
 */
package app.video.transition;

import android.content.Context;

import app.ids.EffectResources;
import app.slideshow.effects.Transitions;
import canvas.effects.Alpha8Effect;
import canvas.effects.CircleEffect;
import canvas.effects.CircleOutlineEffect;
import canvas.effects.ClockEffect;
import canvas.effects.ColorFadeEffect;
import canvas.effects.ConfettiEffect;
import canvas.effects.ConfettiEffect2;
import canvas.effects.DiamondEffect;
import canvas.effects.Effect;
import canvas.effects.EffectBuilder;
import canvas.effects.ExposeEffect;
import canvas.effects.ExposeLineEffect;
import canvas.effects.HeartEffect;
import canvas.effects.HeartOverlayEffect;
import canvas.effects.ScatterHeartsEffect;
import canvas.effects.ScatterHeartsOverlayEffect;
import canvas.effects.SquareEffect;
import canvas.effects.StarEffect;
import canvas.effects.StarOverlayEffect;
import canvas.effects.WiperEffect;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SoundEffect;
import geometry.FloatMath;

import java.util.Random;

public class MaskTransition extends Transition {

  /**
   * Per-style settings. durationMs is an upper bound that getPreludeDuration cuts back to half the
   * slide when the slide is short.
   */
  private enum MaskType {
    WIPER_CW(40, 1500, new WiperEffect.WiperFactory(true), null, EffectResources.wiperClockwiseTransition, null),
    WIPER_CCW(40, 1500, new WiperEffect.WiperFactory(false), null, EffectResources.wiperCounterClockwiseTransition, null),
    CIRCLE_IN(40, 1500, new CircleEffect.CircleEffectFactory(CircleEffect.CircleMode.OUT_OF_SHRINKING_CIRCLE), null, EffectResources.circleInTransition, null),
    CIRCLE_OUT(40, 1500, new CircleEffect.CircleEffectFactory(CircleEffect.CircleMode.INSIDE_GROWING_CIRCLE), new CircleOutlineEffect.CircleOutlineFactory(), EffectResources.circleOutTransition, null),
    SQUARE(40, 1500, new SquareEffect.SquareFactory(), null, EffectResources.squareTransition, null),
    CLOCK_CCW(40, 1500, new ClockEffect.ClockFactory(false), null, EffectResources.clockCounterClockwiseTransition, null),
    CLOCK_CW(40, 1500, new ClockEffect.ClockFactory(true), null, EffectResources.clockClockwiseTransition, null),
    CIRCLES(40, 2000, new ConfettiEffect.ConfettiFactory(), null, EffectResources.circlesTransition, SoundEffect.BUBBLES),
    HEARTS(40, 2000, new ScatterHeartsEffect.ScatterHeartsFactory(), new ScatterHeartsOverlayEffect.ScatterHeartsOverlayFactory(), EffectResources.heartsTransition, null),
    HEART(40, 1500, new HeartEffect.HeartFactory(), new HeartOverlayEffect.HeartOverlayFactory(), EffectResources.heartTransition, null),
    STARS(40, 2000, new ConfettiEffect2.ConfettiFactory(), new ColorFadeEffect.ColorFadeFactory(new int[]{0xfff9e160, 0xff6072f9, 0xfff960f7}), EffectResources.starsTransition, null),
    USA_STARS(40, 3000, new ConfettiEffect2.ConfettiFactory(), new ColorFadeEffect.ColorFadeFactory(new int[]{0xffffffff, 0xffff0000, 0xff0000ff}), EffectResources.usaStarsTransition, null),
    STAR(40, 1500, new StarEffect.StarFactory(), new StarOverlayEffect.StarOverlayFactory(), EffectResources.starTransition, null),
    DIAMOND_IN(40, 1500, new DiamondEffect.DiamondFactory(false), null, EffectResources.diamondInTransition, null),
    DIAMOND_OUT(40, 1500, new DiamondEffect.DiamondFactory(true), null, EffectResources.diamondOutTransition, null),
    EXPOSE_LTR(40, 1500, new ExposeEffect.ExposeFactory(true), new ExposeLineEffect.ExposeLineFactory(true), EffectResources.exposeLeftToRightTransition, null),
    EXPOSE_RTL(40, 1500, new ExposeEffect.ExposeFactory(false), new ExposeLineEffect.ExposeLineFactory(false), EffectResources.exposeRightToLeftTransition, null);

    /**
     * Passed as the first argument to both the mask and overlay builders; every style currently
     * uses 40.
     */
    private int blurSize;
    /**
     * Must create an Alpha8Effect, because apply casts the result. A factory producing another
     * effect type would throw ClassCastException.
     */
    private Effect.EffectFactory maskShape;
    /**
     * Optional; null means no overlay clip is added.
     */
    private Effect.EffectFactory overlayShape;
    private String maskName;
    private int titleResId;
    private int durationMs;
    /**
     * Optional; only CIRCLES sets one, so only that style adds audio.
     */
    private SoundEffect soundEffect;

    MaskType(int blurSize, int durationMs, Effect.EffectFactory maskShape, Effect.EffectFactory overlayShape, int titleResId, SoundEffect soundEffect) {
      this.blurSize = blurSize;
      this.maskShape = maskShape;
      // Doubles as the transition's id through the superclass, for example mask_CIRCLE_IN, so
      // renaming a constant changes that id.
      this.maskName = "mask_" + name();
      this.overlayShape = overlayShape;
      this.titleResId = titleResId;
      this.durationMs = durationMs;
      this.soundEffect = soundEffect;
    }
  }


  /**
   * One shared instance per MaskType constant, 17 in all.
   */
  public static MaskTransition circleOut = new MaskTransition(MaskType.CIRCLE_OUT);
  public static MaskTransition circleIn = new MaskTransition(MaskType.CIRCLE_IN);
  public static MaskTransition square = new MaskTransition(MaskType.SQUARE);
  public static MaskTransition heart = new MaskTransition(MaskType.HEART);
  public static MaskTransition star = new MaskTransition(MaskType.STAR);
  public static MaskTransition diamondIn = new MaskTransition(MaskType.DIAMOND_IN);
  public static MaskTransition diamondOut = new MaskTransition(MaskType.DIAMOND_OUT);
  public static MaskTransition wiperCw = new MaskTransition(MaskType.WIPER_CW);
  public static MaskTransition wiperCcw = new MaskTransition(MaskType.WIPER_CCW);
  public static MaskTransition clockCcw = new MaskTransition(MaskType.CLOCK_CCW);
  public static MaskTransition clockCw = new MaskTransition(MaskType.CLOCK_CW);

  public static MaskTransition circles = new MaskTransition(MaskType.CIRCLES);
  public static MaskTransition hearts = new MaskTransition(MaskType.HEARTS);
  public static MaskTransition stars = new MaskTransition(MaskType.STARS);
  public static MaskTransition usaStars = new MaskTransition(MaskType.USA_STARS);

  public static MaskTransition exposeLtr = new MaskTransition(MaskType.EXPOSE_LTR);
  public static MaskTransition exposeRtl = new MaskTransition(MaskType.EXPOSE_RTL);


  /**
   * These selectors must stay below the instances they list. Static fields initialise top to
   * bottom, and an earlier position would capture nulls.
   */
  public static Transitions.TransitionSelector diamondGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.diamondIn, MaskTransition.diamondOut});
  public static Transitions.TransitionSelector wiperGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.wiperCw, MaskTransition.wiperCcw});
  public static Transitions.TransitionSelector clockGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.clockCw, MaskTransition.clockCcw});
  public static Transitions.TransitionSelector exposeGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.exposeLtr, MaskTransition.exposeRtl});
  /**
   * The heart and star groups each cycle through three transitions; the third is a sliding effect
   * from another class.
   */
  public static Transitions.TransitionSelector heartGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.heart, MaskTransition.hearts, SlidingHeartEffect.heart});
  public static Transitions.TransitionSelector starGroup = new Transitions.CyclicTransitionSelector(new Transition[]{MaskTransition.star, MaskTransition.stars, SlidingStarEffect.star});

  private MaskType style;

  private MaskTransition(MaskType style) {
    super(style.maskName, style.titleResId);
    this.style = style;
    // The outgoing slide freezes as the mask starts, and the incoming slide waits until the
    // transition ends before moving.
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public void apply(Context context, VideoTimeline timeline, TimelineLayer outgoing, TimelineLayer incoming, int totalFrames, int baseColor, Random random) {
    // The sound is placed at the incoming start frame with the effect's own length and volume,
    // independent of the transition length.
    if (style.soundEffect != null) {
      timeline.addText(style.soundEffect.getCode(), incoming.getStartFrame(), style.soundEffect.getDurationMs(), AppStoragePaths.getSoundFile(context, style.soundEffect.getFileName()), style.soundEffect.getVolume());
    }

    if (style.maskShape != null) {
      // The mask is built at the incoming layer's preferred size for the prelude length, then
      // bound to the incoming layer from its first frame.
      timeline.setMask(incoming, EffectBuilder.createVideoLayer(style.blurSize, (Alpha8Effect) style.maskShape.create(), incoming.getPreferredSize(context), getPreludeDuration(totalFrames)), incoming.getStartFrame());
    }
    if (style.overlayShape != null) {
      // The overlay is a separate image clip over the same span, with its horizontal scale set to
      // 1.
      timeline.addImageClip(EffectBuilder.createVideo(style.blurSize, style.overlayShape.create(), incoming.getPreferredSize(context), getPreludeDuration(totalFrames)), incoming.getStartFrame(), getPreludeDuration(totalFrames)).setScaleX(1);
    }
  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    // Half the slide, capped at the style's durationMs. For HEART, a 2000 slide gives 1000, and a
    // 4000 slide gives 2000, capped to 1500. USA_STARS allows up to 3000.
    return FloatMath.min(style.durationMs, (int) (slideDuration * .5f));
  }

  @Override
  public int getDuration(int slideDuration) {
    // No tail after the prelude: the whole transition is the masked reveal.
    return getPreludeDuration(slideDuration);
  }
}
