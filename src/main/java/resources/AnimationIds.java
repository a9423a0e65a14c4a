/*
 * Gives short field names to the diffgame animations for an urgent timer, a counter bump and
 * drawing attention to the hint.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Animation ids read through resources.AnimationIds.
 */
public abstract class AnimationIds {
  public static final int timerUrgent = R.anim.diffgame_timer_urgent;
  public static final int counterBump = R.anim.diffgame_counter_bump;
  public static final int hintAttention = R.anim.diffgame_hint_attention;
}
