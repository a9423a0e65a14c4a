/*
 * Maps each EffectType name to one shared instance of the effect that draws it, and offers a
 * lookup by that name for callers that then apply the effect to a timeline. The instances are
 * created once, when the class loads, and are reused for every render.
 */
package app.slideshow.effects;

import com.ixneren.common.android.video.VideoTimeline;

import java.util.HashMap;
import java.util.Map;

public abstract class Effect {

	/**
	 * Keyed by the enum constant's name(), the string findEffect expects; every EffectType
	 * constant has an entry.
	 */
	private static final Map effectsByName;
	
	static {
		effectsByName = new HashMap();

		effectsByName.put(EffectType.NONE.name(), new NoneEffect());
		effectsByName.put(EffectType.SNOW.name(), new OverlayPulseEffect());
		effectsByName.put(EffectType.UNDERWATER.name(), new FishEffect());
		effectsByName.put(EffectType.TELEVISION.name(), new ZoomFadeEffect());
		effectsByName.put(EffectType.SPRING.name(), new SpringButterflyEffect());
		effectsByName.put(EffectType.NIGHT.name(), new NightEffect());
		effectsByName.put(EffectType.SPOOKY.name(), new ConfettiEffect());
		effectsByName.put(EffectType.LOVE.name(), new LoveEffect());
		effectsByName.put(EffectType.BIRTHDAY.name(), new SparkleOverlayEffect());
		effectsByName.put(EffectType.CHRISTMAS.name(), new LightStreakEffect());
		effectsByName.put(EffectType.CUSTOM.name(), new BackgroundImageEffect());
		effectsByName.put(EffectType.FRAME.name(), new BorderFrameEffect());
		effectsByName.put(EffectType.SOLID_COLOR.name(), new SolidBackgroundEffect());
		effectsByName.put(EffectType.TRAILER.name(), new PromoOverlayEffect());
		effectsByName.put(EffectType.OVERLAY.name(), new OverlayEffect());
	}

	public static enum EffectType {
		NONE, 
		SNOW, UNDERWATER, TELEVISION, SPRING, NIGHT, SPOOKY, LOVE, 
		BIRTHDAY, CHRISTMAS, CUSTOM, FRAME, SOLID_COLOR, TRAILER, OVERLAY
	}
	
	/**
	 * Returns null for a name with no entry, including null itself, because the map lookup simply
	 * misses.
	 */
	public static Effect findEffect(String name) {
		return (Effect) effectsByName.get(name);
	}

	/**
	 * Creates timelines for slideshow backgrounds and effects
	 */
	public abstract void applyEffect(VideoTimeline timeline, RenderContext renderContext);
}
