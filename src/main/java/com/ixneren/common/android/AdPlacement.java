package com.ixneren.common.android;

/**
 * Places in the apps from which another app is promoted, with the utm_source that store links
 * from there carry. Placements of the house-ads library are marked, and their links name it as
 * the utm_medium; their sources start with "IxnerenAds", which the install receiver attributes.
 */
public enum AdPlacement {
  PHOTOSUITE_DRAWER("photosuite_drawer", false),
  DIFF_GAME_SHARE("diff_game_share", false),
  QUIZ_SHARE("quiz_share", false),
  POST_SHARE_WALL_CARD("IxnerenAds_post_share_wall_card", true),
  OFFER_WALL("IxnerenAds_offer_wall", true),
  FULL_SCREEN_OFFER("IxnerenAds_full_screen_offer", true);

  private final String source;
  private final boolean ixnerenAds;

  AdPlacement(String source, boolean ixnerenAds) {
    this.source = source;
    this.ixnerenAds = ixnerenAds;
  }

  /**
   * The name to pass in a "source" intent extra; fromName reads it back.
   */
  public String getName() {
    return name();
  }

  public String getSource() {
    return source;
  }

  public String getUtmSource() {
    return source;
  }

  public String getTrackingId() {
    return source;
  }

  public boolean isIxnerenAds() {
    return ixnerenAds;
  }

  /**
   * The placement of that name (or utm source); PHOTOSUITE_DRAWER for an unknown or null name.
   */
  public static AdPlacement fromName(String name) {
    for (AdPlacement p : values()) {
      if (p.name().equals(name) || p.source.equals(name)) {
        return p;
      }
    }
    return PHOTOSUITE_DRAWER;
  }
}
