package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of offer ids, shown in this order by the offer wall.
 */
public class OfferWall {
  private String name;
  private List<String> offerIds = new ArrayList<String>();

  String getName() {
    return name;
  }

  List<String> getOfferIds() {
    return offerIds;
  }
}
