/*
 * Shows a themed upsell dialog when the user hits a locked feature, and fetches the annual plan's
 * price in the background. The static show methods are the only way to create it. onCreate
 * inflates the layout, starts the price load, hides the feature row the user already tried, and
 * wires four buttons. Each button logs an analytics event tagged with the restriction name. The
 * "get it" buttons open the purchase screen preselected to the annual SKU. "More" opens it without
 * a SKU. Every button dismisses the dialog.
 */
package com.ixneren.slideshow.paywall;

import products.Sku;
import ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.ThemeIds;
import ids.ViewIds;
import app.util.BitmapCallback;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.slideshow.PurchasePlanActivity;

import java.io.IOException;
import java.util.Currency;
import java.util.Locale;

public class RestrictionDialog extends Dialog{
	/**
	 * Each constant pairs a title string resource with a second resource id; only title is read
	 * here, by setTitle in onCreate. NONE's second id is 0.
	 */
	public enum Restriction implements Proguard.Keep{
		UNLIMITED_LENGTH(ResourceIds.unlimited_length_title, ResourceIds.unlimited_length_old_title),
		ADD_LOGO(ResourceIds.add_logo_title, ResourceIds.add_logo_old_title),
		UNLIMITED_NUMBER_OF_SLIDES(ResourceIds.unlimited_slides_title, ResourceIds.unlimited_slides_old_title),
		REMOVE_WATERMARK_AND_TRAILER(ResourceIds.remove_watermark_title, ResourceIds.remove_watermark_old_title),
		FULL_HD(ResourceIds.full_hd_title, ResourceIds.full_hd_old_title),
		NONE(ResourceIds.no_restriction_title, 0);

		int title;
		int oldTitle;
		
		Restriction(int titleResId, int oldTitleResId){
			title = titleResId;
			oldTitle = oldTitleResId;
		}
	}

	private View loadingView;

	private RestrictionDialog.Restriction restriction;

	/**
	 * Private, so dialogs are only built through showWithDismissListener, which also sets
	 * outside-touch behaviour and logging.
	 */
	private RestrictionDialog(Context context, Restriction restriction) {
		super(context, ThemeIds.restriction_dialog_theme);
		this.restriction = restriction;
	}

	/**
	 * The "epp" extra carries the annual subscription SKU to the purchase screen. The dialog is
	 * dismissed after the activity is started, which also fires any dismiss listener.
	 */
	private void openPurchasePlan(){
		Intent intent = new Intent(getContext(), PurchasePlanActivity.class);
		intent.putExtra("epp", Sku.SUBSCRIPTION_ANNUAL_BILLING.getSku());
		getContext().startActivity(intent);
		
		dismiss();
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	public static void showDialog(Context context, Restriction restriction) {
		showWithDismissListener(context, restriction, null);
	}

	/**
	 * A non-null listener receives null on every dismiss, whichever button or path closed the
	 * dialog. The shown event is logged only after show() returns.
	 */
	public static void showWithDismissListener(Context context, Restriction restriction, final BitmapCallback listener) {
		Dialog dialog = new RestrictionDialog(context, restriction);
		dialog.setCanceledOnTouchOutside(false);
		if (listener != null) {
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onResult(null);
				}
			});
		}
		dialog.show();
		
		AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "shownOneClickAnnualRestrictionDialog",
				restriction.name());
	}

	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Relies on loadingView already being set by onCreate. refreshPlans runs off the main thread,
	 * and onPostExecute brings the result back to the UI thread before any view is touched.
	 */
	private void loadPrices(){
		final PurchaseManager purchaseManager = PurchaseManager.getInstance();
		showLoading();
		
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return purchaseManager.refreshPlans();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onRefreshed(result);
			}
			
			protected void onRefreshed(Boolean success) {
				hideLoading();
				String priceMonthStr;
				if (success) {
					// Reads the annual plan from the manager's SKU map as it stands after the
					// refresh.
					SkuDetails planPrice = PurchaseManager.getInstance().getSkuDetails().get(Sku.SUBSCRIPTION_ANNUAL_BILLING);
					
					Locale locale = Locale.getDefault();
					
					String currencySymbol = Currency.getInstance(planPrice.getCurrencyCode()).getSymbol();
					// The annual amount is spread over twelve months and formatted to two decimals
					// with the default locale. For example, an amount of 60 gives 5.00, shown as
					// the currency symbol, then "5.00 / " and the month string.
					double monthlyPrice = planPrice.getPriceAmount() / 12.0;
					Context context = getContext();
					String perMonthStr = context.getString(ResourceIds.month);
					priceMonthStr = String.format(locale, "%s %.2f / %s", currencySymbol, monthlyPrice, perMonthStr);
		
					((TextView)findViewById(ViewIds.annual_plan_label)).setText(ResourceIds.annual_subscription_title);
					((TextView)findViewById(ViewIds.annual_plan_description)).setText(planPrice.getDescription());
					((TextView)findViewById(ViewIds.annual_plan_price)).setText(priceMonthStr);
				} else {
					// Only the bottom purchase button is hidden on failure. The center button and
					// "More" stay usable. The error is reported and a long toast is shown.
					findViewById(ViewIds.bottom_get_it_button).setVisibility(View.GONE);
					
					ReporterHolder.getReporter().reportException(new IOException("could not get prices"));
					Toast.makeText(
							getContext(),
							ResourceIds.prices_error, Toast.LENGTH_LONG).show();
				}
			
				// Asks for a new layout because text and visibility inside the content may have
				// changed size.
				findViewById(ViewIds.restriction_content).requestLayout();
			}
		}.execute();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.restriction_dialog);
		
		// Must be found before loadPrices, which immediately shows this view.
		loadingView = findViewById(ViewIds.loading_view);
		
		loadPrices();
		
		setTitle(restriction.title);
		
		// Hides the benefit row for the feature the user was blocked on. Both unlimited cases hide
		// the same row, and NONE hides nothing.
		switch (restriction) {
		case UNLIMITED_LENGTH:
			findViewById(ViewIds.feature_unlimited).setVisibility(View.GONE);
			break;
		case ADD_LOGO:
			findViewById(ViewIds.feature_logo).setVisibility(View.GONE);
			break;
		case FULL_HD:
			findViewById(ViewIds.feature_full_hd).setVisibility(View.GONE);
			break;
		case UNLIMITED_NUMBER_OF_SLIDES:
			findViewById(ViewIds.feature_unlimited).setVisibility(View.GONE);
			break;
		case REMOVE_WATERMARK_AND_TRAILER:
			findViewById(ViewIds.feature_no_watermark).setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// Unlike the "get it" buttons, this opens the purchase screen with no preselected SKU.
		findViewById(ViewIds.more_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "oneClickAnnualRestrictionDialogMoreClicked",
						restriction.name());
				getContext().startActivity(new Intent(getContext(), PurchasePlanActivity.class));
				dismiss();
			}
		});

		findViewById(ViewIds.dismiss_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "oneClickAnnualRestrictionDialogDismissClicked",
						restriction.name());
				dismiss();
			}
		});
		
		findViewById(ViewIds.center_get_it_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "oneClickAnnualRestrictionDialogCenterGetItClicked",
						restriction.name());
				openPurchasePlan();
			}
		});
		
		findViewById(ViewIds.bottom_get_it_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "oneClickAnnualRestrictionDialogBottomGetItClicked",
						restriction.name());
				openPurchasePlan();
			}
		});
		
		// With no specific restriction, the center title shows the annual subscription title
		// instead of the layout's default.
		if (restriction == Restriction.NONE) {
			((TextView)findViewById(ViewIds.center_title)).setText(ResourceIds.annual_subscription_title);
		}
	}
}
