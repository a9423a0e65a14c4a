/*
 * Supplies one shared sliding-shape transition that draws the heart path with a white background,
 * red fill and a fixed ARGB outline colour.
 */
package app.video.transition;

import android.graphics.Color;

import app.ids.EffectResources;
import canvas.effects.HeartEffect;

public class SlidingHeartEffect extends SlidingShapeEffect {

    public static SlidingHeartEffect heart = new SlidingHeartEffect();

    private SlidingHeartEffect() {
        super("sliding_heart", EffectResources.slidingHeart, HeartEffect.HEART_SHAPE, Color.WHITE, Color.RED, 0xffffc0cb);
    }
}
