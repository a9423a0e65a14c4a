/*
 * Builds the catalogue of slide transitions, each pairing a TransitionType name with a label
 * resource id and an icon resource id. loadTransitions, run once by the static initializer, fills
 * two lists: every registered entry goes into transitions, and the entries whose transition uses
 * an entry transition also go into enabledTransitions. The USA entry depends on an installed
 * content pack, so calling loadTransitions again rebuilds both lists from the current install
 * state.
 */
package com.ixneren.slideshow;

import app.content.ContentPackRegistry;
import app.ids.EffectResources;
import app.ids.ResourceIds;
import app.slideshow.effects.Transitions;
import app.slideshow.effects.Transitions.TransitionType;

import java.util.ArrayList;
import java.util.List;

public abstract class TransitionRegistry {

	/**
	 * name holds TransitionType.name(), which is the string passed to Transitions.findTransition
	 * when the entry is added.
	 */
	static class TransitionEntry {
		private int iconResId;
		private String name;
		private int labelResId;

		private TransitionEntry(String name, int labelResId, int iconResId) {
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
	 * All registered entries, in registration order.
	 */
	private static List transitions;
	/**
	 * A subset of transitions, in the same relative order, sharing the same entry objects.
	 */
	private static List enabledTransitions;

	static {
		loadTransitions();
	}

	/**
	 * Every entry goes into transitions. It also goes into enabledTransitions only when
	 * usesEntryTransition() is true. findTransition must return a transition for each registered type, or
	 * this throws a NullPointerException.
	 */
	private static void addTransition(TransitionType type, int labelResourceId,
			int iconResourceId) {
		TransitionEntry entry = new TransitionEntry(type.name(), labelResourceId,
				iconResourceId);
		transitions.add(entry);
		if (Transitions.findTransition(type.name()).usesEntryTransition()) {
			enabledTransitions.add(entry);
		}

	}

	// Adds the transition only when its content pack is installed
	private static void addTransitionIfEnabled(String contentId,
			TransitionType type, int labelResourceId, int iconResourceId) {
		if (!ContentPackRegistry.getInstance().getInstaller()
				.isInstalled(contentId)) {
			return;
		}
		addTransition(type, labelResourceId, iconResourceId);
	}

	/**
	 * Both getters return the current list objects; after loadTransitions replaces them, lists
	 * that were handed out earlier keep their old contents.
	 */
	public static List getTransitions() {
		return transitions;
	}

	public static List getEnabledTransitions() {
		return enabledTransitions;
	}

	/**
	 * Fresh lists are created first, so repeated calls never duplicate entries. There are 38
	 * unconditional entries, plus USA in second place when its pack is installed. Because the
	 * static initializer calls this, an exception from any addTransition during class setup
	 * surfaces as ExceptionInInitializerError.
	 */
	public static void loadTransitions() {
		transitions = new ArrayList();
		enabledTransitions = new ArrayList();

		addTransition(TransitionType.SHUFFLE,
				ResourceIds.transition_shuffle, EffectResources.ic_transition_shuffle);
		// The install state of "usa_content" is read only when this runs; a pack installed later
		// appears only after another loadTransitions call.
		addTransitionIfEnabled("usa_content",
				TransitionType.USA, ResourceIds.transition_usa,
				EffectResources.ic_transition_usa);
		addTransition(TransitionType.MASK_HEART,
				ResourceIds.transition_mask_heart,
				EffectResources.ic_transition_mask_heart);

		addTransition(TransitionType.MASK_CIRCLES,
				ResourceIds.transition_mask_circles,
				EffectResources.ic_transition_mask_circles);

		addTransition(TransitionType.BREAKING_GLASS,
				ResourceIds.transition_breaking_glass,
				EffectResources.ic_transition_breaking_glass);
		addTransition(TransitionType.FIRE,
				ResourceIds.transition_fire,
				EffectResources.ic_transition_fire);
		addTransition(TransitionType.SLIDING_TILES,
				ResourceIds.transition_sliding_tiles,
				EffectResources.ic_transition_sliding_tiles);
		addTransition(TransitionType.MASK_STAR,
				ResourceIds.transition_mask_star,
				EffectResources.ic_transition_mask_star);
		addTransition(TransitionType.RIPPLE,
				ResourceIds.transition_ripple,
				EffectResources.ic_transition_ripple);
		// The stored name is the constant's own spelling, DISSLOVE, so any lookup by name must use
		// that string.
		addTransition(TransitionType.DISSLOVE,
				ResourceIds.transition_dissolve,
				EffectResources.ic_transition_dissolve);
		addTransition(TransitionType.CAROUSEL,
				ResourceIds.transition_carousel,
				EffectResources.ic_transition_carousel);
		addTransition(TransitionType.FLIPPER,
				ResourceIds.transition_flipper,
				EffectResources.ic_transition_flipper);
		addTransition(TransitionType.WHITE_FADE,
				ResourceIds.transition_white_fade,
				EffectResources.ic_transition_white_fade);
		addTransition(TransitionType.BLACK_FADE,
				ResourceIds.transition_black_fade,
				EffectResources.ic_transition_black_fade);
		addTransition(TransitionType.BOTTOM,
				ResourceIds.transition_bottom,
				EffectResources.ic_transition_bottom);

		addTransition(TransitionType.TILEROTATE3D,
				ResourceIds.transition_tile_rotate_3d,
				EffectResources.ic_transition_tile_rotate_3d);

		addTransition(TransitionType.PAN_AND_ZOOM,
				ResourceIds.transition_pan_and_zoom,
				EffectResources.ic_transition_pan_and_zoom);

		addTransition(TransitionType.BREAKING_NEWS,
				ResourceIds.transition_breaking_news,
				EffectResources.ic_transition_breaking_news);

		addTransition(TransitionType.SUNBEAM,
				ResourceIds.transition_sunbeam,
				EffectResources.ic_transition_sunbeam);

		addTransition(TransitionType.SLIDER,
				ResourceIds.transition_slider,
				EffectResources.ic_transition_slider);

		addTransition(TransitionType.FLASH,
				ResourceIds.transition_flash,
				EffectResources.ic_transition_flash);

		addTransition(TransitionType.ROTATE3D,
				ResourceIds.transition_rotate_3d,
				EffectResources.ic_transition_rotate_3d);

		addTransition(TransitionType.ROTATE,
				ResourceIds.transition_rotate,
				EffectResources.ic_transition_rotate);

		addTransition(TransitionType.TILES,
				ResourceIds.transition_tiles,
				EffectResources.ic_transition_tiles);

		addTransition(TransitionType.HINGE,
				ResourceIds.transition_hinge,
				EffectResources.ic_transition_hinge);

		addTransition(TransitionType.CURTAINS,
				ResourceIds.transition_curtains,
				EffectResources.ic_transition_curtains);

		addTransition(TransitionType.ROLLING,
				ResourceIds.transition_rolling,
				EffectResources.ic_transition_rolling);

		addTransition(TransitionType.ZOOM_AND_ROTATE,
				ResourceIds.transition_zoom_and_rotate,
				EffectResources.ic_transition_zoom_and_rotate);

		addTransition(TransitionType.ZIPPER,
				ResourceIds.transition_zipper,
				EffectResources.ic_transition_zipper);
		addTransition(TransitionType.CLIP,
				ResourceIds.transition_clip,
				EffectResources.ic_transition_clip);
		addTransition(TransitionType.BW,
				ResourceIds.transition_bw,
				EffectResources.ic_transition_bw);
		addTransition(TransitionType.STRIPES,
				ResourceIds.transition_stripes,
				EffectResources.ic_transition_stripes);
		addTransition(TransitionType.MASK_CIRCLE_OUT,
				ResourceIds.transition_mask_circle_out,
				EffectResources.ic_transition_mask_circle_out);
		addTransition(TransitionType.MASK_CIRCLE_IN,
				ResourceIds.transition_mask_circle_in,
				EffectResources.ic_transition_mask_circle_in);
		addTransition(TransitionType.MASK_DIAMONDS,
				ResourceIds.transition_mask_diamonds,
				EffectResources.ic_transition_mask_diamonds);
		addTransition(TransitionType.MASK_CLOCKS,
				ResourceIds.transition_mask_clocks,
				EffectResources.ic_transition_mask_clocks);
		addTransition(TransitionType.MASK_WIPERS,
				ResourceIds.transition_mask_wipers,
				EffectResources.ic_transition_mask_wipers);
		addTransition(TransitionType.SUMO,
				ResourceIds.transition_sumo,
				EffectResources.ic_transition_sumo);
		// CUT is registered last, so it is the final entry in both lists whenever it is enabled.
		addTransition(TransitionType.CUT,
				ResourceIds.transition_cut,
				EffectResources.ic_transition_cut);
	}

}
