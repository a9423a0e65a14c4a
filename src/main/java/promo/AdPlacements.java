package promo;

import java.util.EnumMap;
import java.util.Map;

/**
 * The Audience Network placements of the app's native ads, each with its placement id.
 */
public abstract class AdPlacements {

  public enum Placement {
    FB_EXTENSIONS_LIST,
    FB_POST_SHARE_WALL
  }

  private static final Map<Placement, String> adUnitIds = new EnumMap<Placement, String>(Placement.class);

  static {
    adUnitIds.put(Placement.FB_EXTENSIONS_LIST, "YOUR_PLACEMENT_ID_EXTENSIONS_LIST");
    adUnitIds.put(Placement.FB_POST_SHARE_WALL, "YOUR_PLACEMENT_ID_POST_SHARE_WALL");
  }

  /**
   * A placement is on when it has a placement id.
   */
  public static boolean isEnabled(Placement placement) {
    return adUnitIds.get(placement) != null;
  }

  public static String getAdUnitId(Placement placement) {
    return adUnitIds.get(placement);
  }
}
