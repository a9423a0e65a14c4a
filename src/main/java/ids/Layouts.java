/*
 * Aliases six layout resource ids from R; the last three use camel-case names for snake-case
 * resources such as R.layout.plan_comparison.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through ids.Layouts.
 */
public abstract class Layouts {
  public static final int gif_item = R.layout.gif_item;
  public static final int gif_picker = R.layout.gif_picker;
  public static final int help = R.layout.help;
  public static final int planComparison = R.layout.plan_comparison;
  public static final int voiceOverPanel = R.layout.voice_over_panel;
  public static final int whatsNew = R.layout.whats_new;
}
