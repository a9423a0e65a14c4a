package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Which offer wall, full-screen offers and incentivized offers an app shows, by its packageId
 * ("default" for every other app).
 */
public class AppAdPolicy {
  private String packageId;
  private String offerwallName;
  private List<String> fullscreenOfferIds = new ArrayList<String>();
  private List<String> incentivizedOfferIds;

  String getPackageId() {
    return packageId;
  }

  String getOfferwallName() {
    return offerwallName;
  }

  List<String> getFullscreenOfferIds() {
    return fullscreenOfferIds;
  }

  /**
   * Null when the policy has no incentivized offers.
   */
  List<String> getIncentivizedOfferIds() {
    return incentivizedOfferIds;
  }
}
