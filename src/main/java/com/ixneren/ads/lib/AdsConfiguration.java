package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads configuration file (ads_v8.cfg) as Gson reads it: the offers, the per-app policies and
 * the named offer walls.
 */
public class AdsConfiguration {
  /**
   * The policy for apps that have none of their own.
   */
  static final String DEFAULT_POLICY = "default";

  private List<Offer> offers = new ArrayList<Offer>();
  private List<AppAdPolicy> policies = new ArrayList<AppAdPolicy>();
  private List<OfferWall> offerwalls = new ArrayList<OfferWall>();

  /**
   * The policy whose packageId matches, else the "default" policy, else null.
   */
  AppAdPolicy getPolicyForPackageId(String packageId) {
    AppAdPolicy defaultPolicy = null;
    for (AppAdPolicy policy : policies) {
      if (policy.getPackageId() != null && policy.getPackageId().equals(packageId)) {
        return policy;
      }
      if (DEFAULT_POLICY.equals(policy.getPackageId())) {
        defaultPolicy = policy;
      }
    }
    return defaultPolicy;
  }

  List<Offer> getOffers() {
    return offers;
  }

  OfferWall getOfferwallByName(String name) {
    for (OfferWall offerWall : offerwalls) {
      if (offerWall.getName() != null && offerWall.getName().equals(name)) {
        return offerWall;
      }
    }
    return null;
  }
}
