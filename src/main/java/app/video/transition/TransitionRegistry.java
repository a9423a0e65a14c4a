/*
 * Keeps the app's transitions in a lazily created single instance: an ordered list whose positions
 * define indices and ids, plus a name map for lookup. populate fills both in a fixed order and
 * appends three extra entries only when the "usa_content" feature is installed. Calling it again
 * rebuilds both and clears the cached id array. randomPicker ignores the requested index and
 * returns a uniformly chosen registered transition.
 */
package app.video.transition;

import app.content.ContentPackRegistry;
import app.slideshow.effects.Transitions.TransitionSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitionRegistry {
  private static TransitionRegistry instance;
  public static TransitionSelector randomPicker = new TransitionSelector() {
    @Override
    public Transition selectTransition(int index) {
      TransitionRegistry transitionRegistry = TransitionRegistry.getInstance();
      // Math.random() is below 1, so the truncated product lies in 0 to size - 1.
      return transitionRegistry.transitions.get((int) (Math.random() * transitionRegistry.transitions.size()));
    }
  };

  private List<Transition> transitions;
  private Map<String, Transition> byName;
  private int[] ids;

  private TransitionRegistry() {
    populate();
  }

  private void register(Transition transition) {
    // result unused; a duplicate name replaces the earlier name mapping
    byName.containsKey(transition.getName());
    // The list keeps every registration, so a repeated name leaves both entries in it.
    transitions.add(transition);
    byName.put(transition.getName(), transition);
  }

  public static TransitionRegistry getInstance() {
    if (instance == null) {
      instance = new TransitionRegistry();
    }
    return instance;
  }

  private static boolean isFeatureEnabled(String contentFeature) {
    ContentPackRegistry contentPackRegistry = ContentPackRegistry.getInstance();
    return contentPackRegistry.getInstaller().isInstalled(contentFeature);
  }

  public int[] getIds() {
    // Built on the first call and reused until populate clears it; ids[i] is the id of getAt(i).
    if (ids == null) {
      ids = new int[transitions.size()];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = transitions.get(i).getId();
      }
    }
    return ids;
  }

  public Transition getFirst() {
    // populate registers entries unconditionally, so the list is not empty here.
    return transitions.get(0);
  }

  public int indexOfName(String name) {
    // An unknown name yields null from the map, which indexOf reports as -1 when no registered
    // entry is null.
    return transitions.indexOf(getByName(name));
  }

  public Transition getAt(int index) {
    return transitions.get(index);
  }

  public Transition getByName(String name) {
    // Returns null for names that are not registered.
    return byName.get(name);
  }

  /**
   * The order here defines indices, getIds order and getFirst, so reordering shifts every index
   * after the change.
   */
  public void populate() {
    transitions = new ArrayList<>();
    byName = new HashMap<>();
    ids = null;

    register(MaskTransition.circleOut);
    register(MaskTransition.circleIn);
    register(MaskTransition.square);
    register(MaskTransition.heart);
    register(MaskTransition.hearts);
    register(SlidingHeartEffect.heart);
    register(MaskTransition.star);
    register(MaskTransition.stars);
    register(SlidingStarEffect.star);

    register(SlideTransition.leftSlide);
    register(SlideTransition.rightSlide);
    register(SlideTransition.upSlide);
    register(SlideTransition.downSlide);
    register(CutTransition.INSTANCE);
    register(FadeColorTransition.BLACK);
    register(FadeColorTransition.WHITE);
    register(DissolveTransition.INSTANCE);

    register(BlackWhiteTransition.INSTANCE);
    register(DiagonalTransition.INSTANCE);
    register(CenterArrowTransition.INSTANCE);
    register(RightArrowTransition.INSTANCE);
    register(Tr3dTransition.INSTANCE);
    register(FlashTransition.INSTANCE);
    register(TilesTransition.INSTANCE);
    register(CurtainsTransition.INSTANCE);
    register(ZipperTransition.INSTANCE);
    register(RollingTransition.INSTANCE);
    register(SlidingTilesTransition.INSTANCE);
    register(HingeTransition.leftInstance);
    register(HingeTransition.rightInstance);
    register(Rotate3dTransition.INSTANCE);
    register(RippleTransition.INSTANCE);
    register(BreakingGlassTransition.INSTANCE);
    register(FireTransition.INSTANCE);
    register(NewsTransition.INSTANCE);
    register(SunbeamTransition.INSTANCE);
    register(AirplaneTransition.INSTANCE);
    register(SumoTransition.INSTANCE);
    register(MaskTransition.diamondIn);
    register(MaskTransition.diamondOut);
    register(MaskTransition.wiperCw);
    register(MaskTransition.wiperCcw);
    register(MaskTransition.clockCcw);
    register(MaskTransition.clockCw);
    register(MaskTransition.circles);

    register(ZoomAndRotateTransition.INSTANCE);

    // Checked on each populate, so rerunning it after installing the pack adds these three at the
    // end and leaves earlier indices unchanged.
    if (isFeatureEnabled("usa_content")) {
      register(MaskTransition.usaStars);
      register(FadeImageTransition.FLAG_USA);
      register(FlagSlideEffect.flagSlide);
    }
  }

}
