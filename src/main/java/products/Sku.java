package products;

/**
 * The products sold in the app store: the paywall plans and the old "remove ads" purchases.
 */
public enum Sku {
  _30_DAYS_PERIOD("pro_30_days", "Pro 30 days"),
  OLD_REMOVE_ADS("remove_ads", "Remove ads"),
  PCM_REMOVE_ADS("pcm_remove_ads", "Remove ads (collage)"),
  SUBSCRIPTION_ANNUAL_BILLING("pro_annual", "Pro annual"),
  SUBSCRIPTION_MONTHLY_BILLING("pro_monthly", "Pro monthly"),
  SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017("pro_monthly_sale_2017", "Pro monthly (sale 2017)"),
  SUBSCRIPTION_ANNUAL_BILLING_OLD("pro_annual_old", "Pro annual (old)");

  private final String id;
  private final String name;

  Sku(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * The app store's product id.
   */
  public String getId() {
    return id;
  }

  /**
   * Same as {@link #getId()}.
   */
  public String getSku() {
    return id;
  }

  /**
   * The item name that purchase reports use.
   */
  public String getName() {
    return name;
  }

  /**
   * Null for an unknown id.
   */
  public static Sku fromId(String id) {
    for (Sku sku : values()) {
      if (sku.id.equals(id)) {
        return sku;
      }
    }
    return null;
  }
}
