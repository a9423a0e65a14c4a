/*
 * Turns a transition name into a Transition wrapper, and defines the base for transitions that
 * build a whole timeline themselves. findTransition looks the name up in a static map built when
 * the class loads. An EntryTransition wrapper writes each slide's entry transition id from a
 * selector. A NoOpTransition wrapper leaves slides untouched and exposes, through getOwner, a
 * Transitions subclass whose buildTimeline produces the timeline. Selectors decide which
 * transition each slide index gets: either the same one for all slides or one cycled from an
 * array.
 */
package app.slideshow.effects;

import app.video.transition.BlackWhiteTransition;
import app.video.transition.BreakingGlassTransition;
import app.video.transition.CenterArrowTransition;
import app.video.transition.CurtainsTransition;
import app.video.transition.CutTransition;
import app.video.transition.DiagonalTransition;
import app.video.transition.DissolveTransition;
import app.video.transition.FadeColorTransition;
import app.video.transition.FadeImageTransition;
import app.video.transition.FireTransition;
import app.video.transition.FlagSlideEffect;
import app.video.transition.FlashTransition;
import app.video.transition.HingeTransition;
import app.video.transition.MaskTransition;
import app.video.transition.NewsTransition;
import app.video.transition.Rotate3dTransition;
import app.video.transition.RightArrowTransition;
import app.video.transition.RippleTransition;
import app.video.transition.RollingTransition;
import app.video.transition.SlideTransition;
import app.video.transition.SlidingTilesTransition;
import app.video.transition.SumoTransition;
import app.video.transition.SunbeamTransition;
import app.video.transition.Tr3dTransition;
import app.video.transition.TilesTransition;
import app.video.transition.TransitionRegistry;
import app.video.transition.ZipperTransition;
import app.video.transition.ZoomAndRotateTransition;

import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for slideshow transitions that build their own timeline.
 */
public abstract class Transitions {

	/**
	 * Chooses the transition for a zero-based slide index; the implementations here are either
	 * fixed or cyclic.
	 */
	public static interface TransitionSelector {
		app.video.transition.Transition selectTransition(int slideNumber);
	}

	/**
	 * Keeps the array it is given and reads from it on each call.
	 */
	public static class CyclicTransitionSelector implements TransitionSelector {
		private final app.video.transition.Transition[] transitions;

		public CyclicTransitionSelector(app.video.transition.Transition[] transitions) {
			this.transitions = transitions;
		}

		@Override
		public app.video.transition.Transition selectTransition(int slideNumber) {
			// The index wraps with modulo: with three transitions, slide 4 gets index 1; an empty
			// array makes this throw ArithmeticException.
			return transitions[slideNumber % transitions.length];
		}
	}

	/**
	 * This is the wrapper returned by findTransition. Its owner is the timeline builder for NoOp
	 * wrappers and a fresh TransitionTemplate for entry wrappers.
	 */
	public static abstract class Transition {
		private Transitions owner;
		
		Transition(Transitions owner) {
			this.owner = owner;
		}
		
		public Transitions getOwner() {
			return owner;
		}
		
		/**
		 * @return true if this transition sets the entry transition id of each slide instead of building its own timeline.
		 */
		public boolean usesEntryTransition() {
			return false;
		}
		
		public abstract void applyToSlide(Slideshow slideshow, int slideIndex);
		
		public abstract void applyToAll(Slideshow slideshow);
	}

	/*
	 * Creates timelines for slideshow transitions.
	 */
	public abstract VideoTimeline buildTimeline(RenderContext context);

	/**
	 * Sums each slide's own getDurationMs in a float and truncates the result; an empty slideshow
	 * gives 0. It reads the slide models, not the render context.
	 */
	public int getTotalDurationMs(Slideshow slideshow) {
		float dur = 0;
		for (Slide slide : slideshow.getSlides()) {
			dur += slide.getDurationMs();
		}
		return (int) dur;
	}
	
	/**
	 * Both selectors must be declared above the static block, because static initializers run in
	 * text order; otherwise the map entries would receive null selectors.
	 */
	private static final TransitionSelector usaSelector = new CyclicTransitionSelector(new app.video.transition.Transition[]{
			FadeImageTransition.FLAG_USA,
			MaskTransition.usaStars,
			FlagSlideEffect.flagSlide,
	});
	
	/**
	 * Cycles diagonal, right arrow and center arrow by slide index; for example, slide 5 gets
	 * CenterArrowTransition.
	 */
	private static final TransitionSelector stripesSelector = new CyclicTransitionSelector(new app.video.transition.Transition[]{
		DiagonalTransition.INSTANCE,
		RightArrowTransition.INSTANCE,
		CenterArrowTransition.INSTANCE,
	});
	
	/**
	 * Keys are TransitionType names; values are shared wrapper instances reused by every lookup.
	 */
	private static Map transitionsByName;
	
	static {
		transitionsByName = new HashMap();

		// Four entries (SLIDER, CAROUSEL, PAN_AND_ZOOM and ROTATE) wrap a timeline builder in
		// NoOpTransition; every other entry wraps a per-slide transition in EntryTransition.
		transitionsByName.put(TransitionType.FLIPPER.name(), new EntryTransition(SlideTransition.horizontalGroup));
		transitionsByName.put(TransitionType.BOTTOM.name(), new EntryTransition(SlideTransition.verticalGroup));
		transitionsByName.put(TransitionType.SLIDER.name(), new NoOpTransition(new ImageMotionEffect()));
		transitionsByName.put(TransitionType.ROTATE3D.name(), new EntryTransition(Rotate3dTransition.INSTANCE));
		transitionsByName.put(TransitionType.TILEROTATE3D.name(), new EntryTransition(Tr3dTransition.INSTANCE));
		transitionsByName.put(TransitionType.TILES.name(), new EntryTransition(TilesTransition.INSTANCE));
		transitionsByName.put(TransitionType.CAROUSEL.name(), new NoOpTransition(new CollageTemplate()));
		transitionsByName.put(TransitionType.PAN_AND_ZOOM.name(), new NoOpTransition(new DriftTransition()));
		transitionsByName.put(TransitionType.ROTATE.name(), new NoOpTransition(new SwingTransition()));
		transitionsByName.put(TransitionType.WHITE_FADE.name(), new EntryTransition(FadeColorTransition.WHITE));
		transitionsByName.put(TransitionType.BLACK_FADE.name(), new EntryTransition(FadeColorTransition.BLACK));
		transitionsByName.put(TransitionType.DISSLOVE.name(), new EntryTransition(DissolveTransition.INSTANCE));
		transitionsByName.put(TransitionType.RIPPLE.name(), new EntryTransition(RippleTransition.INSTANCE));
		transitionsByName.put(TransitionType.BREAKING_NEWS.name(), new EntryTransition(NewsTransition.INSTANCE));
		transitionsByName.put(TransitionType.FLASH.name(), new EntryTransition(FlashTransition.INSTANCE));
		transitionsByName.put(TransitionType.SHUFFLE.name(), new EntryTransition(TransitionRegistry.randomPicker));
		transitionsByName.put(TransitionType.CUT.name(), new EntryTransition(CutTransition.INSTANCE));
		transitionsByName.put(TransitionType.HINGE.name(), new EntryTransition(HingeTransition.hingeGroup));
		transitionsByName.put(TransitionType.CURTAINS.name(), new EntryTransition(CurtainsTransition.INSTANCE));
		transitionsByName.put(TransitionType.ROLLING.name(), new EntryTransition(RollingTransition.INSTANCE));
		transitionsByName.put(TransitionType.CLIP.name(), new EntryTransition(MaskTransition.square));
		transitionsByName.put(TransitionType.ZOOM_AND_ROTATE.name(), new EntryTransition(ZoomAndRotateTransition.INSTANCE));
		transitionsByName.put(TransitionType.SLIDING_TILES.name(), new EntryTransition(SlidingTilesTransition.INSTANCE));
		transitionsByName.put(TransitionType.ZIPPER.name(), new EntryTransition(ZipperTransition.INSTANCE));
		transitionsByName.put(TransitionType.MASK_CIRCLE_OUT.name(), new EntryTransition(MaskTransition.circleOut));
		transitionsByName.put(TransitionType.MASK_CIRCLE_IN.name(), new EntryTransition(MaskTransition.circleIn));
		transitionsByName.put(TransitionType.MASK_HEART.name(), new EntryTransition(MaskTransition.heartGroup));
		transitionsByName.put(TransitionType.MASK_STAR.name(), new EntryTransition(MaskTransition.starGroup));
		transitionsByName.put(TransitionType.BREAKING_GLASS.name(), new EntryTransition(BreakingGlassTransition.INSTANCE));
		transitionsByName.put(TransitionType.SUNBEAM.name(), new EntryTransition(SunbeamTransition.INSTANCE));
		transitionsByName.put(TransitionType.FIRE.name(), new EntryTransition(FireTransition.INSTANCE));
		transitionsByName.put(TransitionType.MASK_DIAMONDS.name(), new EntryTransition(MaskTransition.diamondGroup));
		transitionsByName.put(TransitionType.MASK_CLOCKS.name(), new EntryTransition(MaskTransition.clockGroup));
		transitionsByName.put(TransitionType.MASK_WIPERS.name(), new EntryTransition(MaskTransition.wiperGroup));
		transitionsByName.put(TransitionType.MASK_CIRCLES.name(), new EntryTransition(MaskTransition.circles));
		transitionsByName.put(TransitionType.BW.name(), new EntryTransition(BlackWhiteTransition.INSTANCE));
		transitionsByName.put(TransitionType.STRIPES.name(), new EntryTransition(stripesSelector));
		transitionsByName.put(TransitionType.SUMO.name(), new EntryTransition(SumoTransition.INSTANCE));
		transitionsByName.put(TransitionType.USA.name(), new EntryTransition(usaSelector));
	}
	
	/**
	 * Returns the enum name, which is the same string used as the map key.
	 */
	public static String getTypeName(TransitionType transitionType) {
		return transitionType.name();
	}
	
	/**
	 * Null or unregistered names fall back to the SHUFFLE wrapper, so the result is never null
	 * while SHUFFLE stays registered. For example, CLEAR_FADE, MASK_EXPOSE, TRACTOR and KISS have
	 * no entry and resolve to SHUFFLE.
	 */
	public static Transition findTransition(String name) {
		Transition t = null; 
		if (name != null) {
			t = (Transition) transitionsByName.get(name);
		}
		
		if (t == null) {
			t = (Transition) transitionsByName.get(TransitionType.SHUFFLE.name());
		}
		
		return t;
	}
	
	private static class EntryTransition extends Transition {
		private TransitionSelector selector;
		
		/**
		 * Wraps a single transition in a FixedTransitionSelector so that every slide gets it.
		 */
		private EntryTransition(app.video.transition.Transition timelineBuilder) {
			this(new FixedTransitionSelector(timelineBuilder));
		}
		
		private EntryTransition(TransitionSelector selector) {
			// Each wrapper gets its own TransitionTemplate as owner.
			super(new TransitionTemplate());
			this.selector = selector;
		}
		
		@Override
		public boolean usesEntryTransition() {
			return true;
		}

		@Override
		public void applyToSlide(Slideshow slideshow, int slideIndex) {
			// Writes the name of the transition chosen for this index to the slide model.
			slideshow.getSlide(slideIndex).setEntryTransitionId(selector.selectTransition(slideIndex).getName());
		}

		@Override
		public void applyToAll(Slideshow slideshow) {
			// Walks indexes 0 to size - 1, so cyclic selectors start at their first entry for
			// slide 0.
			for (int i = 0; i < slideshow.size(); i++) {
				applyToSlide(slideshow, i);
			}
		}
	}
	
	/**
	 * Used where the owner builds the whole timeline, so there is nothing to write on the slides.
	 */
	private static class NoOpTransition extends Transition {

		NoOpTransition(Transitions owner) {
			super(owner);
		}

		@Override
		public void applyToSlide(Slideshow slideshow, int slideIndex) {
			// no-op
		}

		@Override
		public void applyToAll(Slideshow slideshow) {
			// no-op
		}
	}
	
	private static class FixedTransitionSelector implements TransitionSelector {
		
		private final app.video.transition.Transition transition;

		FixedTransitionSelector(app.video.transition.Transition transition) {
			this.transition = transition;
		}
		
		@Override
		public app.video.transition.Transition selectTransition(int slideNumber) {
			// Ignores the slide number and always returns the same transition.
			return transition;
		}
		
	}

	/**
	 * Constant names are the lookup keys, so renaming a constant changes its key, and a name saved
	 * under the old spelling, such as DISSLOVE, would then fall back to SHUFFLE.
	 */
	public static enum TransitionType {
		FLIPPER, BOTTOM, SLIDER, ROTATE3D, TILEROTATE3D, TILES, CAROUSEL, PAN_AND_ZOOM, ROTATE,
		WHITE_FADE, BLACK_FADE, CLEAR_FADE, DISSLOVE, RIPPLE, BREAKING_NEWS, FLASH, SHUFFLE,
		CUT, HINGE, CURTAINS, ROLLING, SLIDING_TILES,
		ZIPPER, CLIP, ZOOM_AND_ROTATE,
		MASK_CIRCLE_OUT, MASK_CIRCLE_IN,MASK_HEART, MASK_STAR, BREAKING_GLASS, SUNBEAM, FIRE, 
		MASK_DIAMONDS, MASK_WIPERS, MASK_CLOCKS, MASK_CIRCLES, BW, STRIPES, USA, MASK_EXPOSE, TRACTOR,
		SUMO, KISS;
	}
}
