package sku;

/**
 * Gives the product id of the "remove ads" purchase.
 */
public interface SkuProvider {
  String getSku();
}
