/*
 * Connects to billing when the activity is created, then loads the existing purchases and the
 * details of the one catalog product, and hands the outcome to onPurchasesRestored. purchase()
 * depends on the productDetails field filled during that setup. Purchase outcomes reach the
 * abstract callbacks through AppInfo.runOnMainThread.
 */
package app.billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billingapi.PurchasesUpdatedListener;
import products.ProductCatalog;

public abstract class BillingActivity extends AppCompatActivity {

	private static final String TAG = "d";

	private BillingManager billingManager;
	/**
	 * Stays null until both setup queries succeed; while it is null, purchase() only reports a
	 * message and returns.
	 */
	private BillingManager.ProductDetailsMap productDetails;

	/**
	 * Reports a purchase update that did not contain exactly one purchase.
	 */
	private static void reportUnexpectedPurchases(List<Purchase> purchaseList) {
		// Example: purchases with products [a] and [b, c] give "a,,b,c,,". This text is appended
		// straight after the list size, as in "got: 2a,,b,c,,".
		StringBuilder order = new StringBuilder();
		for (Purchase purchase : purchaseList) {
			StringBuilder id = new StringBuilder();
			for (String s : purchase.getProducts()) {
				id.append(s).append(",");
			}
			order.append(id).append(",");
		}
		ReporterHolder.getReporter().reportException(new RuntimeException("Expected exactly 1 product in purchase update, but got: " + purchaseList.size() + order));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BillingManager.connect(this, new BillingManager.SetupListener() {
			@Override
			public void onSetupFinished(final BillingManager billingManager, final BillingResult result) {
				// Stored before the result check, so it is set even when setup failed.
				BillingActivity.this.billingManager = billingManager;
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					try {
						// If this throws, the product query below is skipped and productDetails
						// stays null.
						final BillingManager.PurchaseHistory history = billingManager.queryPurchases();

						ArrayList<String> productList = new ArrayList<>(Collections.singletonList(ProductCatalog.getInstance().getProductId()));

						// With an empty subscription list, queryProducts skips that type, so only
						// the in-app result decides success.
						productDetails = billingManager.queryProducts(productList, new ArrayList<String>());

						AppInfo.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								onPurchasesRestored(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), history);
							}
						});


					} catch (BillingException e) {
						AppInfo.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								// If either query fails, the subclass gets ERROR with the
								// exception message, or "unknown" when there is none. It also gets
								// an empty history rather than null.
								onPurchasesRestored(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage(e.getMessage() != null ? e.getMessage() : "unknown").build(), new BillingManager.PurchaseHistory());
							}
						});
					}
				} else {
					// On a failed setup, no callback reaches the subclass.
					Logger2.error(TAG, "IAP Setup failed: " + result.getDebugMessage());
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public abstract void onPurchasesRestored(BillingResult result, BillingManager.PurchaseHistory purchaseHistory);
	public abstract void onPurchaseCompleted(Purchase purchase);
	public abstract void onPurchaseFailed(BillingResult result);

	/**
	 * An id not found in the cached details does nothing. A refused launch is only reported.
	 * Neither case calls a callback.
	 */
	public void purchase(String productId) {
		try {
			if (productDetails == null) {
				/**
				 * The available products could not be fetched during setup.
				 */
				ReporterHolder.getReporter().reportMessage("can't request purchase, as available products could not be fetched.");
				return;
			}
			ProductDetails productDetail = productDetails.findProduct(productId);
			if (productDetail != null) {
				billingManager.launchPurchaseFlow(this, productDetail, new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							if (list == null) {
								/**
								 * A successful result is expected to come with a purchase list.
								 */
								ReporterHolder.getReporter().reportException(new RuntimeException("Expecting non-null result"));
								// The OK result itself is passed to onPurchaseFailed, so a failure
								// can carry code OK.
								AppInfo.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										onPurchaseFailed(result);
									}
								});
								return;
							} else {
								// A list of any other size is reported, and delivery below still
								// uses its first element.
								if (list.size() != 1) reportUnexpectedPurchases(list);
							}


							AppInfo.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									onPurchaseCompleted(list.get(0));
								}
							});


						} else {
							AppInfo.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									onPurchaseFailed(result);
								}
							});
						}
					}
				});
			}
		} catch (BillingException e) {
			ReporterHolder.getReporter().reportException(e);
		}
	}
}
