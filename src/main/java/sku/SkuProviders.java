package sku;

import products.ProductCatalog;

/**
 * The app's {@link SkuProvider}: the product that BillingActivity restores and loads, so that a
 * purchase and its restore match.
 */
public abstract class SkuProviders {
  private static final SkuProvider PROVIDER = new SkuProvider() {
    @Override
    public String getSku() {
      return ProductCatalog.getInstance().getProductId();
    }
  };

  public static SkuProvider get() {
    return PROVIDER;
  }
}
