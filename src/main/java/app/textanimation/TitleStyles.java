package app.textanimation;

import app.ids.EffectResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton registry of the title styles: every title animation of this package, in the order of
 * the style wheel. Each effect's position is its wheel icon.
 */
public class TitleStyles {
  private static TitleStyles instance;

  private final List<SlideEffect> styles = new ArrayList<>();
  private final Map<String, SlideEffect> byName = new HashMap<>();
  /** The style last applied to a title; new titles start with it. */
  private SlideEffect lastUsed;

  private TitleStyles() {
    register(new SimpleFadeEffect(EffectResources.title_simple_fade));
    register(new SubtitleEffect(EffectResources.title_subtitle));
    register(new BlindsAnimation(EffectResources.title_blinds));
    register(new CreditsAnimation(EffectResources.title_credits));
    register(new DisintegrateEffect(EffectResources.title_disintegrate));
    register(new DroppingLettersEffect(EffectResources.title_dropping_letters));
    register(new DroppingWordsEffect(EffectResources.title_dropping_words));
    register(new InfinityEffect(EffectResources.title_infinity));
    register(new LetterWaveEffect(EffectResources.title_letter_wave));
    register(new NegativeEffect(EffectResources.title_negative));
    register(new PoppingLettersEffect(EffectResources.title_popping_letters));
    register(new RevealAnimation(EffectResources.title_reveal));
    register(new RippleAnimation(EffectResources.title_ripple));
    register(new RisingLinesAnimation(EffectResources.title_rising_lines));
    register(new ScatterAnimation(EffectResources.title_scatter));
    register(new ShapeEffect(ShapeEffect.ShapeType.CIRCLE, EffectResources.title_shape_circle));
    register(new ShapeEffect(ShapeEffect.ShapeType.HEART, EffectResources.title_shape_heart));
    register(new SideLinesEffect(EffectResources.title_side_lines));
    register(new SilentMovieEffect(EffectResources.title_silent_movie));
    register(new StarWarsEffect(EffectResources.title_star_wars));
  }

  private void register(SlideEffect effect) {
    styles.add(effect);
    byName.put(effect.getName(), effect);
  }

  public static TitleStyles getInstance() {
    if (instance == null) {
      instance = new TitleStyles();
    }
    return instance;
  }

  public SlideEffect getAt(int index) {
    return styles.get(index);
  }

  /**
   * The style last used for a title, else the first one.
   */
  public SlideEffect getDefault() {
    return lastUsed != null ? lastUsed : styles.get(0);
  }

  /**
   * The wheel icons, in list order.
   */
  public int[] getOptions() {
    int[] options = new int[styles.size()];
    for (int i = 0; i < options.length; i++) {
      options[i] = styles.get(i).getPosition();
    }
    return options;
  }

  /**
   * -1 for an unknown name.
   */
  public int indexOf(String name) {
    return styles.indexOf(byName.get(name));
  }

  public void markUsed(SlideEffect effect) {
    lastUsed = effect;
  }

  /**
   * The style of a title's style id; an unknown or missing id gives the default style.
   */
  public SlideEffect getStyle(String styleId) {
    SlideEffect effect = styleId == null ? null : byName.get(styleId);
    return effect != null ? effect : getDefault();
  }

  public SlideEffect getEffect(String styleId) {
    return getStyle(styleId);
  }
}
