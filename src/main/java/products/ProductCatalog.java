package products;

/**
 * The in-app product that the settings screen sells: the removal of ads.
 */
public class ProductCatalog {
  private static final ProductCatalog INSTANCE = new ProductCatalog();

  public static ProductCatalog getInstance() {
    return INSTANCE;
  }

  public String getProductId() {
    return Sku.OLD_REMOVE_ADS.getId();
  }
}
