/*
 * Gives field names to six raw sound effect resources, each field named exactly as its R.raw
 * entry, so a field and its resource match by name.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Raw resources read through resources.RawResources.
 */
public abstract class RawResources {
  public static final int sound_effect_breaking_glass = R.raw.sound_effect_breaking_glass;
  public static final int sound_effect_bubbles = R.raw.sound_effect_bubbles;
  public static final int sound_effect_flame_arrow = R.raw.sound_effect_flame_arrow;
  public static final int sound_effect_ripple = R.raw.sound_effect_ripple;
  public static final int sound_effect_sumo = R.raw.sound_effect_sumo;
  public static final int sound_effect_sunbeam = R.raw.sound_effect_sunbeam;
}
