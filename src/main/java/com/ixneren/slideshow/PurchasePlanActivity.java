/*
 * Shows the subscription paywall: the user picks the annual, monthly or 30-day plan or starts a
 * trial, and the purchase goes through PurchaseManager. onCreate either wires up the plan buttons
 * or, when the "epp" extra is present, starts buying that SKU at once with the plan list hidden.
 * onResume refreshes the plans in the background and fills in the prices. A purchase or a trial
 * may route the user through sign-in with request code 1007 or 1010, and onActivityResult picks
 * the flow up from there. Each exit goes through finishWithResult, which reports RESULT_OK or
 * RESULT_CANCELED to the caller. The saleActive flag switches both the monthly price shown and the
 * monthly SKU bought.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.KpiAnalytics;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.slideshow.AppResources.LayoutIds;
import com.ixneren.slideshow.AppResources.ResourceIds;
import com.ixneren.slideshow.AppResources.ViewIds;
import products.Sku;
import com.ixneren.slideshow.paywall.PaywallTrialUtils;
import com.ixneren.slideshow.paywall.SkuDetails;
import com.ixneren.slideshow.paywall.PurchaseManager;

import app.billing.BillingException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class PurchasePlanActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Sale window bounds in yyyy-MM-dd form. As public non-final statics they can be reassigned,
	 * and isSalePeriod reads them again on every call.
	 */
	public static String saleStartDate= "2017-11-21";
	public static String saleEndDate= "2018-01-15";

	/**
	 * Set only in the normal (non-"epp") branch of onCreate. In auto-purchase mode it stays false,
	 * so updatePrices uses the regular monthly SKU.
	 */
	private boolean saleActive;
	private ImageView headerImage;
	private ImageView trialImage;
	/**
	 * True only when launched with the "epp" extra. A failed or cancelled purchase then closes the
	 * activity, because the plan list is hidden. The flag is also logged with each purchase.
	 */
	private boolean purchaseWithNoUi;
	private View loadingView;

	/**
	 * Finishes with RESULT_OK, so the caller treats a started trial like a bought plan. It is
	 * reached from the trial dialog when the user is already signed in, or after a successful
	 * sign-in with request code 1010.
	 */
	private void activateTrial() {
		PaywallTrialUtils.startTrial(PurchasePlanActivity.this);
		showToast(ResourceIds.trial_activated);
		finishWithResult(true);
	}

	/**
	 * Draws a red rounded badge with a white inset frame and upper-cased text into a bitmap 48dp
	 * tall and as wide as the annual button. It must run after layout, because it reads the
	 * button's measured width; onCreate calls it from global layout listeners for that reason.
	 */
	private void setLabelImage(ImageView labelImage, String text) {
		View createButton = findViewById(ViewIds.annual_button);
		int imageWidth = createButton.getWidth();
		int imageHeight = (int)DensityUtils.dpToPx(this,48);

		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFCA0202);
		paint.setStyle(Paint.Style.FILL);
		// Radius and frame stroke scale with the badge height. For example, at 144px tall the
		// radius is about 8.6px and the stroke about 4.3px.
		float borderRadius = 0.06f * imageHeight;
		canvas.drawRoundRect(new RectF(1, 1, imageWidth-1, imageHeight-1), borderRadius, borderRadius, paint);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.5f*borderRadius);
		canvas.drawRect(borderRadius, borderRadius, imageWidth - borderRadius, imageHeight - borderRadius, paint);

		String correctCaseText = text.toUpperCase(Locale.getDefault());
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(0.9f * imageHeight);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextScaleX(0.7f);

		// Text starts at 90% of the badge height and is shrunk proportionally only when it is
		// wider than 80% of the badge. For example, text measuring 500px on a 500px badge (limit
		// 400px) is scaled by 0.8.
		float imageTextWidth = TextLayout.measureTextWidth(correctCaseText, paint);
		float maxTextWidth = imageWidth * 0.8f;
		if (imageTextWidth > maxTextWidth) {
			paint.setTextSize(paint.getTextSize() * (maxTextWidth / imageTextWidth));
		}

		float x = TextLayout.getAlignedX(0, imageWidth, HorizontalAlign.CENTER, paint, correctCaseText);
		float y = TextLayout.getAlignedY(0, imageHeight, VerticalAlign.CENTER, paint);
		canvas.drawText(correctCaseText, x, y, paint);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) labelImage.getLayoutParams();
		params.width = (int)maxTextWidth;
		labelImage.setImageBitmap(bitmap);
	}

	/**
	 * Both branches end the activity: RESULT_OK when a plan was bought or a trial started,
	 * RESULT_CANCELED otherwise.
	 */
	private void finishWithResult(boolean hasBoughtPlan) {
		if (hasBoughtPlan) {
			setResult(Activity.RESULT_OK);
		}
		else {
			setResult(Activity.RESULT_CANCELED);
		}

		finish();
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * True when the current time lies between midnight of the start day and midnight of the end
	 * day, both read in the default time zone, so the end day itself falls outside the window. A
	 * date that cannot be parsed means no sale.
	 */
	public static boolean isSalePeriod() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		try {
			Date startDate = simpleDateFormat.parse(saleStartDate);
			Date endDate = simpleDateFormat.parse(saleEndDate);
			long now = System.currentTimeMillis();
			if (now >= startDate.getTime() && now <= endDate.getTime())
				return true;
			else return false;
		} catch (ParseException e) {
			e.getMessage();
			return false;
		}
	}
	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns a failed sign-in into a toast and a cancelled result. A null response means the user
	 * backed out; NO_NETWORK and UNKNOWN_ERROR each get their own message.
	 */
	private void handleSignInResult(Intent data) {
		IdpResponse response = IdpResponse.fromResultIntent(data);

		// Sign in failed. If response is null the user canceled the
		// sign-in flow using the back button. Otherwise check
		// response.getError().getErrorCode() and handle the error.

		if (response == null) {
			showToast(ResourceIds.sign_in_cancelled);
			finishWithResult(false);
		}
		else if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
			showToast(ResourceIds.no_network);
			finishWithResult(false);
		}
		else if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
			showToast(ResourceIds.unknown_error);
			finishWithResult(false);
		}
	}

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Launches the billing flow for the SKU; the callback below handles both outcomes. If
	 * PurchaseManager throws BillingException, only a toast is shown and the activity stays open.
	 */
	private void startPurchase(final String sku) {
		try {
			PurchaseManager.getInstance().purchasePlan(this, 1008, sku, new PurchaseManager.PurchaseCallback() {
				@Override
				public void onPurchased(Purchase purchase) {
					// The first entry of purchase.d() is cast to a String and used as the SKU key,
					// both for getSkuDetail and for every purchase log below.
					String purchasedSku = (String) purchase.d().get(0);
					SkuDetails skuDetails = PurchaseManager.getInstance().getSkuDetail(purchasedSku);
					final Analytics analytics = AnalyticsHolder.get();
					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseOfPlan", purchasedSku);

					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseNumDaysSinceInstall", String.valueOf(AppInfo.getDaysSinceInstall(PurchasePlanActivity.this)));
					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseNumDaysSinceUpgrade", String.valueOf(AppInfo.getDaysSinceUpgrade(PurchasePlanActivity.this)));

					boolean trialActive = PaywallTrialUtils.isTrialActive(PurchasePlanActivity.this);
					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseWasInTrialPeriod", String.valueOf(trialActive));
					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseNumDocs", String.valueOf(SlideshowFiles.countSlideshows(PurchasePlanActivity.this, null)));
					if (trialActive) {
						analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseNumDaysSinceTrialActivation", String.valueOf(PaywallTrialUtils.getDaysSinceTrialStart(PurchasePlanActivity.this)));
					}

					analytics.logEventWithParams(Analytics.Category.USER_EVENT, "purchaseWithNoUI", String.valueOf(purchaseWithNoUi));

					// The cached SKU details supply the name, price and currency for the KPI
					// purchase record.
					KpiAnalytics.getInstance().logPurchase(PurchasePlanActivity.this, purchasedSku, skuDetails.getSku().getName(), skuDetails.getPriceAmount(), skuDetails.getCurrencyCode());
					AppPreferences prefs = AppPreferences.getInstance(PurchasePlanActivity.this);
					prefs.markRatingShown();
					prefs.setShowUpdateDialog(false);
					// The preference changes are saved before any dialog or finish below can end
					// the activity.
					prefs.save();

					// A signed-out user gets a non-cancelable dialog. OK starts sign-in with
					// request code 1007, which onActivityResult handles. "Not now" still finishes
					// with RESULT_OK, because the purchase itself succeeded.
					if (!AuthHelper.isSignedIn()) {
						new AlertDialog.Builder(PurchasePlanActivity.this)
								.setMessage(ResourceIds.sign_in_after_purchase_message)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										analytics.logEvent(Analytics.Category.USER_EVENT, "startedPostPurchaseSignInFlow");
										AuthHelper.startSignIn(PurchasePlanActivity.this, 1007);
									}
								}).setNegativeButton(ResourceIds.not_now, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										analytics.logEvent(Analytics.Category.USER_EVENT, "declinedPostSignInRequest");
										finishWithResult(true);
									}
								}).setCancelable(false).show();
					}
					else {
						finishWithResult(true);
					}
				}

				@Override
				public void onPurchaseFailed(BillingResult result) {
					// A user cancel is only logged. Any other failure is logged with its debug
					// message and shown in the billing error dialog. In normal mode the activity
					// stays open so the user can try again.
					if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
						AnalyticsHolder.get().logEventWithParams(Analytics.Category.USER_EVENT, "purchaseFailed", result.getDebugMessage());
						PurchaseManager.showBillingErrorDialog(PurchasePlanActivity.this,
								result,
								null);
					} else {
						AnalyticsHolder.get().logEventWithParams(Analytics.Category.USER_EVENT, "purchaseCancelled", result.getDebugMessage());
					}

					// if this was a no-UI purchase attempt, close the activity silently
					if (purchaseWithNoUi) {
						finishWithResult(false);
					}
				}
			});
		} catch (BillingException e) {
			showToast(ResourceIds.billing_unavailable);
		}
	}


	/**
	 * Fills the three plan cards from the details that refreshPlans loaded in onResume. It is only
	 * called after a successful refresh.
	 */
	private void updatePrices() {
		Map<Sku, SkuDetails> skuDetails = PurchaseManager.getInstance().getSkuDetails();
		SkuDetails monthlyDetails = skuDetails.get(Sku.SUBSCRIPTION_MONTHLY_BILLING);
		if (saleActive) {
			// During the sale, the monthly card shows the sale SKU, matching what onClick buys.
			monthlyDetails = skuDetails.get(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017);
		}
		String monthString = String.format(Locale.getDefault(), "%s %.2f / %s",
				Currency.getInstance(monthlyDetails.getCurrencyCode()).getSymbol(), monthlyDetails.getPriceAmount(), getString(ResourceIds.month));

		((TextView) findViewById(ViewIds.monthly_title)).setText(monthlyDetails.getTitle());
		((TextView) findViewById(ViewIds.monthly_price)).setText(monthString);

		SkuDetails yearlyDetails = skuDetails.get(Sku.SUBSCRIPTION_ANNUAL_BILLING);
		// The saving is measured against twelve monthly payments and rounded down. For example, a
		// monthly price of 4.99 gives 59.88 a year, so an annual price of 29.99 gives floor(100 *
		// (1 - 29.99/59.88)) = floor(49.9) = 49%. During the sale the base is the sale price.
		double yearPrice = monthlyDetails.getPriceAmount() * 12;
		int yearPriceDiscount = (int) Math.floor(100 * (1.0 - (yearlyDetails.getPriceAmount() / yearPrice)));
		// The annual card shows the yearly price and its monthly equivalent. For example, 29.99 /
		// 12 = 2.499 prints as 2.50.
		String yearString = String.format(Locale.getDefault(), "%s %.2f / %s\n(%s %.2f / %s)",
				Currency.getInstance(yearlyDetails.getCurrencyCode()).getSymbol(),
				yearlyDetails.getPriceAmount(),
				getString(ResourceIds.year),
				Currency.getInstance(yearlyDetails.getCurrencyCode()).getSymbol(),
				yearlyDetails.getPriceAmount() / 12.0,
				getString(ResourceIds.month));
		((TextView) findViewById(ViewIds.annual_title)).setText(yearlyDetails.getTitle());
		((TextView) findViewById(ViewIds.annual_discount)).setText(getString(ResourceIds.save_percent, yearPriceDiscount + "%"));
		((TextView) findViewById(ViewIds.annual_price)).setText(yearString);

		SkuDetails _30_details = skuDetails.get(Sku._30_DAYS_PERIOD);
		((TextView) findViewById(ViewIds.period_30_days_title)).setText(_30_details.getTitle());
		((TextView) findViewById(ViewIds.period_30_days_description)).setText(_30_details.getDescription());
	}

	/**
	 * Starting a trial requires sign-in. A signed-out user goes through sign-in with request code
	 * 1010, and the trial starts in onActivityResult on success. Cancel only closes the dialog.
	 */
	public void showTrialDialog() {
		new AlertDialog.Builder(this)
				.setTitle(ResourceIds.trial_dialog_title)
				.setMessage(ResourceIds.trial_dialog_message)
				.setPositiveButton(ResourceIds.start_trial, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!AuthHelper.isSignedIn()) {
							AuthHelper.startSignIn(PurchasePlanActivity.this, 1010);
						} else {
							activateTrial();
						}
					}
				})
				.setNegativeButton(ResourceIds.cancel, null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1007 is the sign-in offered after a purchase. The purchase is already complete,
		// so a successful sign-in finishes with RESULT_OK.
		if (requestCode == 1007) {
			AnalyticsHolder.get().logEventWithParams(Analytics.Category.USER_EVENT, "signedInAfterPurchase", resultCode == RESULT_OK ? "success" : "failure");
			if (resultCode == RESULT_OK) {
				finishWithResult(true);
			} else {
				// Sign in failed. If response is null the user canceled the
				// sign-in flow using the back button. Otherwise check
				// response.getError().getErrorCode() and handle the error.
				handleSignInResult(data);
			}
		}
		else if (requestCode == 1010) {
			// Request 1010 is the sign-in required before a trial; only a successful sign-in
			// activates it.
			AnalyticsHolder.get().logEventWithParams(Analytics.Category.USER_EVENT, "signedInBeforeTrialActivation", resultCode == RESULT_OK ? "success" : "failure");
			if (resultCode == RESULT_OK) {
				activateTrial();
			} else {
				handleSignInResult(data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Maps the plan buttons to SKUs, using the sale monthly SKU while saleActive. The trial
		// button opens its dialog instead, and clicks on any other view are ignored.
		String sku;

		int id = v.getId();
		if (id == ViewIds.annual_button) {
			sku = Sku.SUBSCRIPTION_ANNUAL_BILLING.getSku();
		}
		else if (id == ViewIds.monthly_button) {
			if (saleActive) {
				sku = Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSku();
			}
			else
				sku = Sku.SUBSCRIPTION_MONTHLY_BILLING.getSku();
		}
		else if (id == ViewIds.period_30_days_button) {
			sku = Sku._30_DAYS_PERIOD.getSku();
		} else if (id == ViewIds.trial_button) {
			AnalyticsHolder.get().logEvent(Analytics.Category.USER_EVENT, "trialClicked");
			showTrialDialog();
			return;
		} else {
			return;
		}

		AnalyticsHolder.get().logEventWithParams(Analytics.Category.USER_EVENT, "planClicked", sku);
		startPurchase(sku);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge is enabled before super.onCreate, and insets are applied to the root layout
		// after setContentView so content stays clear of the system bars.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_purchase_plan);
		// Initialised here before any startPurchase below calls getInstance.
		PurchaseManager.initialize();

		WindowInsetsHelper.applyInsets(this, findViewById(ViewIds.root_layout));

		setTitle(getString(ResourceIds.app_name) + " - " + getString(ResourceIds.purchase_plan_title));

		loadingView = findViewById(ViewIds.loading_view);

		Intent intent = getIntent();
		// Auto-purchase mode: the "epp" extra holds the SKU to buy. onResume still runs its plan
		// refresh afterwards, and a failed refresh closes the activity in this mode too.
		if (intent.getStringExtra("epp") != null) {
			// auto purchase mode
			String purchaseSku = getIntent().getStringExtra("epp");
			purchaseWithNoUi = true;
			getSupportActionBar().hide();

			startPurchase(purchaseSku);
			findViewById(ViewIds.plans_container).setVisibility(View.GONE);
		} else {
			findViewById(ViewIds.compare_plans_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PurchasePlanActivity.this, PlanComparisonActivity.class));
					AnalyticsHolder.get().logEvent(Analytics.Category.USER_EVENT, "planComparisonClicked");
				}
			});
			findViewById(ViewIds.annual_button).setOnClickListener(this);
			findViewById(ViewIds.monthly_button).setOnClickListener(this);
			findViewById(ViewIds.period_30_days_button).setOnClickListener(this);

			final View trialButton = findViewById(ViewIds.trial_button);
			// Whether the trial button is shown is decided off the main thread. Until
			// onPostExecute runs, the button is visible but has no click listener.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return PaywallTrialUtils.canShowPaywall(PurchasePlanActivity.this);
				}

				@Override
				protected void onPostExecute(Boolean canShowPaywall) {
					if (canShowPaywall) {
						trialButton.setOnClickListener(PurchasePlanActivity.this);
					} else {

						trialButton.setVisibility(View.GONE);
					}
				}
			}.execute();

			// Evaluated once per creation, so a sale that starts or ends while the screen is open
			// is not picked up.
			saleActive = isSalePeriod();

			headerImage = (ImageView)findViewById(ViewIds.header_image);
			headerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the header badge is drawn once, after
					// the view has a size.
					headerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setLabelImage(headerImage,  getResources().getString(ResourceIds.header_label));
				}
			});

			if (saleActive) {
				trialImage = (ImageView)findViewById(ViewIds.sale_image);
				trialImage.setVisibility(View.VISIBLE);
				trialImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{

						setLabelImage((ImageView)findViewById(ViewIds.sale_image), getResources().getString(ResourceIds.sale_label));
						View monthlyButton = findViewById(ViewIds.monthly_button);
						int leftMargin = ((LinearLayout.LayoutParams)monthlyButton.getLayoutParams()).leftMargin;
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) trialImage.getLayoutParams();
						// Centres the sale badge over the monthly button. For example, a margin of
						// 16 plus half of a 300px button minus half of a 200px badge gives 16 +
						// 150 - 100 = 66px.
						params.leftMargin = leftMargin + monthlyButton.getWidth()/2 - trialImage.getWidth()/2;
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation counts as a cancel.
			case android.R.id.home:
				finishWithResult(false);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Plans are refreshed on every resume, with the loading view shown meanwhile. On success
		// the prices are filled in; on failure a toast is shown and the activity closes with
		// RESULT_CANCELED.
		super.onResume();
		final PurchaseManager purchaseManager = PurchaseManager.getInstance();
		showLoading();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				return purchaseManager.refreshPlans();
			}

			@Override
			protected void onPostExecute(Boolean success) {
				hideLoading();
				if (success) {
					updatePrices();
				} else {
					showToast(ResourceIds.plans_load_failed);
					setResult(RESULT_CANCELED);
					finishWithResult(false);
				}
			}
		}.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics hooks cover the visible lifetime: trackActivity on start, activateApp on stop.
		AnalyticsHolder.get().trackActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHolder.get().activateApp(this);
	}
}
