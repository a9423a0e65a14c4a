/*
 * Holds the fixed list of background choices, each pairing an Effect.EffectType name with a label
 * resource id and an icon resource id. The static initializer fills the list once, in call order,
 * and getBackgrounds hands out that same list.
 */
package com.ixneren.slideshow;

import app.ids.EffectResources;
import app.ids.ResourceIds;
import app.slideshow.effects.Effect;

import java.util.ArrayList;
import java.util.List;

public abstract class ThemeBackgrounds {

	/**
	 * name holds the enum constant's name(), such as "SNOW", so Effect.EffectType.valueOf(name)
	 * gives the constant back.
	 */
	static class BackgroundEntry {
		private int iconResId;
		private String name;
		private int labelResId;

		private BackgroundEntry(String name, int labelResId, int iconResId) {
			this.name = name;
			this.labelResId = labelResId;
			this.iconResId = iconResId;
		}

		public int getIconResId() {
			return iconResId;
		}

		public String getName() {
			return name;
		}

		public int getLabelResId() {
			return labelResId;
		}
	}

	/**
	 * Holds BackgroundEntry objects in the order of the addBackground calls, 13 in all, from NONE
	 * first to SOLID_COLOR last.
	 */
	private static final List BACKGROUNDS = new ArrayList();

	static {
		addBackground(Effect.EffectType.NONE, ResourceIds.background_none,
				EffectResources.ic_background_none);
		addBackground(Effect.EffectType.SNOW, ResourceIds.background_snow,
				EffectResources.ic_background_snow);
		addBackground(Effect.EffectType.UNDERWATER, ResourceIds.background_underwater,
				EffectResources.ic_background_underwater);
		addBackground(Effect.EffectType.BIRTHDAY, ResourceIds.background_birthday,
				EffectResources.ic_background_birthday);
		addBackground(Effect.EffectType.LOVE, ResourceIds.background_love,
				EffectResources.ic_background_love);
		addBackground(Effect.EffectType.CHRISTMAS, ResourceIds.background_christmas,
				EffectResources.ic_background_christmas);
		addBackground(Effect.EffectType.TELEVISION, ResourceIds.background_television,
				EffectResources.ic_background_television);
		addBackground(Effect.EffectType.SPRING, ResourceIds.background_spring,
				EffectResources.ic_background_spring);
		addBackground(Effect.EffectType.NIGHT, ResourceIds.background_night,
				EffectResources.ic_background_night);
		addBackground(Effect.EffectType.SPOOKY, ResourceIds.background_spooky,
				EffectResources.ic_background_spooky);
		addBackground(Effect.EffectType.CUSTOM, ResourceIds.background_custom,
				EffectResources.ic_background_custom);
		addBackground(Effect.EffectType.FRAME, ResourceIds.background_frame,
				EffectResources.ic_background_frame);
		addBackground(Effect.EffectType.SOLID_COLOR, ResourceIds.background_solid_color,
				EffectResources.ic_background_solid_color);
	}

	/**
	 * The label id comes before the icon id here, which is the reverse of the order of the getters
	 * on BackgroundEntry.
	 */
	private static void addBackground(Effect.EffectType type, int labelResourceId,
			int iocnResourceId) {

		BACKGROUNDS.add(new BackgroundEntry(type.name(), labelResourceId,
				iocnResourceId));
	}

	/**
	 * Returns the shared mutable list itself, so an add or remove by one caller changes what every
	 * later caller sees.
	 */
	public static List getBackgrounds() {
		return BACKGROUNDS;
	}
}
