/*
 * Read-only record of one store product for display: its Sku, title, description, formatted price,
 * product type, numeric price and currency code. The constructor turns the raw id and type strings
 * into enums. equals and hashCode cover all seven fields, so two records are equal only when every
 * field matches.
 */
package com.ixneren.slideshow.paywall;

import products.Sku;

public class SkuDetails {
  private Sku sku;
  private String title;
  private String description;
  private String price;
  private SkuType type;
  private String currencyCode;
  private double priceAmount;

  public SkuDetails(String skuStr, String title, String description, String price, String skuTypeStr,
                    double priceAmount, String currencyCode) {
    this.sku = Sku.fromId(skuStr);
    this.title = title;
    this.description = description;
    this.price = price;
    // Any type other than "subs" or "inapp" makes construction throw; inside fetchPlans that ends
    // the fetch with state.error set.
    this.type = SkuType.fromValue(skuTypeStr);
    this.price = price;
    this.currencyCode = currencyCode;
    this.priceAmount = priceAmount;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public String getDescription() {
    return description;
  }

  public double getPriceAmount() {
    return priceAmount;
  }

  public String getPrice() {
    return price;
  }

  public Sku getSku() {
    return sku;
  }

  public String getTitle() {
    return title;
  }

  public SkuType getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SkuDetails that = (SkuDetails) o;

    // Double.compare counts NaN as equal to itself and 0.0 as unequal to -0.0, matching the
    // doubleToLongBits hash below.
    if (Double.compare(that.priceAmount, priceAmount) != 0) return false;
    if (sku != that.sku) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null) return false;
    if (price != null ? !price.equals(that.price) : that.price != null) return false;
    if (type != that.type) return false;
    return currencyCode != null ? currencyCode.equals(that.currencyCode) : that.currencyCode == null;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = sku.hashCode();
    // Uses the same 31-multiplier chain over the fields that equals compares, so equal records
    // hash equally.
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (price != null ? price.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    temp = Double.doubleToLongBits(priceAmount);
    // Folds the 64-bit price bits into an int by XOR-ing the high half onto the low half.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (currencyCode != null ? currencyCode.hashCode() : 0);
    return result;
  }

  public enum SkuType {
    SUBSCRIPTION("subs"),
    IN_APP("inapp")
    ;

    private String value;

    private SkuType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * A linear match on the store's type string; null or any unlisted value throws
     * IllegalArgumentException.
     */
    public static SkuType fromValue(String value) {
      for (SkuType skuType: values()) {
        if (skuType.getValue().equals(value)) {
          return skuType;
        }
      }

      throw new IllegalArgumentException("invalid type id: " + value);
    }

  }
}
