/*
 * Supplies one shared sliding-shape transition that draws the star path on black, with one fixed
 * ARGB colour for both fill and outline.
 */
package app.video.transition;

import android.graphics.Color;

import app.ids.EffectResources;
import canvas.effects.StarEffect;

public class SlidingStarEffect extends SlidingShapeEffect {

    public static SlidingStarEffect star = new SlidingStarEffect();

    private SlidingStarEffect() {
        super("sliding_star", EffectResources.slidingStar, StarEffect.starPath, Color.BLACK, 0xfff9e160, 0xfff9e160);
    }
}
