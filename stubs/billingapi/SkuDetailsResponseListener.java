// Stand-in for Play Billing's ProductDetailsResponseListener (the tree's moved copy in package billingapi).
package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
