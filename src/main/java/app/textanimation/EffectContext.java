/*
 * Bundles a slide title, the colour to use when the title sets none, and a random generator into
 * one value passed to effects; all three are set once in the constructor and read through getters.
 */
package app.textanimation;

import com.ixneren.slideshow.model.SlideTitle;

import java.util.Random;

public class EffectContext {
  private SlideTitle title;
  private int defaultColor;
  private Random random;

  public EffectContext(SlideTitle title, int defaultColor, Random random) {
    this.title = title;
    this.defaultColor = defaultColor;
    this.random = random;
  }

  public Random getRandom() {
    return random;
  }

  public SlideTitle getTitle() {
    return title;
  }

  public int getDefaultColor() {
    return defaultColor;
  }
}
