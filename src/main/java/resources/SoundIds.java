/*
 * Gives short names to the diffgame's raw sounds: level complete, point found, miss and three
 * timer cues. As raw ids, they can be passed to SoundEffects to load and play.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Raw sound ids read through resources.SoundIds.
 */
public abstract class SoundIds {
  public static final int levelComplete = R.raw.diffgame_level_complete;
  public static final int pointFound = R.raw.diffgame_point_found;
  public static final int miss = R.raw.diffgame_miss;
  public static final int timerTick = R.raw.diffgame_timer_tick;
  public static final int timeUp = R.raw.diffgame_time_up;
  public static final int timerStart = R.raw.diffgame_timer_start;
}
