/*
 * Gives field names to toolbar and help layout ids for the frame, red-eye and reshape plugins, and
 * to the promo activity layout.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through res.LayoutIds.
 */
public abstract class LayoutIds {
  public static final int frameToolbar = R.layout.plugin_frame_toolbar;
  public static final int red_eye_toolbar = R.layout.plugin_red_eye_toolbar;
  public static final int reshape_toolbar = R.layout.plugin_reshape_toolbar;
  public static final int reshape_size_toolbar = R.layout.plugin_reshape_size_toolbar;
  public static final int reshape_help = R.layout.plugin_reshape_help;
  public static final int activityPhotoPrineTroPromo = R.layout.prinetro_promo;
}
