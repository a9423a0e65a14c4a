package res;

import com.ixneren.slideshow.R;

/**
 * Raw resource ids read through res.RawResources.
 */
public abstract class RawResources {
  public static final int fontCatalog = R.raw.font_catalog;
}
