/*
 * List screen showing the offer-wall offers from the AvailableAds that IxnerenAds holds. The list
 * items are offer id strings, and OfferAdapter turns each into a row. A click opens the offer's
 * click URL with tracking parameters, records the package through trackInstallation, runs the
 * static callback at most once and sends analytics. A loading dialog covers the hand-off until
 * onPause. IxnerenAds.initApp must have run before this activity starts.
 */
package com.ixneren.ads.lib;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsTracker;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ReporterHolder;

import java.util.List;

import houseads.InlineAdController;

public class OfferWallActivity extends ListActivity {
	/**
	 * Captured in onCreate. Clicks read ids from this same object, so row positions match what the
	 * list shows.
	 */
	private AvailableAds availableAds;
	/**
	 * Static because it is handed over before the activity exists (see IxnerenAds.showOfferWall).
	 * A later setCallback replaces an unused one.
	 */
	private static Runnable callback;
	private AnalyticsTracker tracker;
	private Dialog loadingDialog;
	private String offerwallName;
	
	/**
	 * Each row looks up its offer by id. getOfferById's result is used without a null check, so
	 * every listed id must have an offer.
	 */
	private class OfferAdapter extends ArrayAdapter {
		public OfferAdapter(Context context, int textViewResourceId, List offerIds) {
			super(context, textViewResourceId, offerIds);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows. Every field is set again below, and the image is cleared when
			// decoding fails.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(LayoutIds.offer_wall_item, null);
			}

			String offerId = (String) getItem(position);

			Offer offer = availableAds.getOfferById(offerId);

			new StringBuilder().append("could not find offer for offerId: ").append(offerId).append(" ads: ").append(availableAds);

			TextView title = (TextView) row.findViewById(IdRes.offer_title);
			TextView description = (TextView) row.findViewById(IdRes.offer_description);
			TextView isFreeTextView = (TextView) row.findViewById(IdRes.offer_free);
			ImageView imageView = (ImageView) row.findViewById(IdRes.offer_image);

			// The image URL is treated as a local file path and decoded again each time a row is
			// bound.
			String imageFile = offer.getImageUrl();

			Bitmap image = BitmapFactory.decodeFile(imageFile);
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				imageView.setImageDrawable(null);
				ReporterHolder.getReporter().reportError(new IllegalStateException("Couldn't load image from [" +
						imageFile + "] for offerId: " + offerId));
			}

			title.setText(offer.getTitle());
			description.setText(offer.getDescription());
			
			// INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
			// the offer is free.
			isFreeTextView.setVisibility(offer.isFree()? View.VISIBLE:View.INVISIBLE);

			ListView listView = (ListView) parent;
			listView.setCacheColorHint(0x585858);

			return row;
		}
	}

	/**
	 * Sets the field to null after dismissing, so a second call does nothing.
	 */
	private void dismissDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
			this.loadingDialog = null;
		}
	}

	/**
	 * Cancelling the dialog finishes with RESULT_CANCELED and drops the callback, so it never
	 * runs.
	 */
	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Dialog dialog = new Dialog(this, ResourceIds.layoutId);
		dialog.setContentView(inflater.inflate(LayoutIds.loading_dialog, null));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				setResult(RESULT_CANCELED);
                OfferWallActivity.callback = null;
                OfferWallActivity.this.finish();

			}
		});
		this.loadingDialog = dialog;
		dialog.show();
	}

	public static void setCallback(Runnable callback) {
		OfferWallActivity.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.offer_wall);

		tracker = AnalyticsTracker.getInstance(this);
		tracker.sendScreen("OfferWallActivity");

		IxnerenAds ads = IxnerenAds.get();
		availableAds = ads.getAvailableAds();
		List offerIds = availableAds.getOfferwallOfferIds();
		// With no offers the activity closes at once, and the callback is dropped unrun.
		if (offerIds == null || offerIds.isEmpty()) {
			finish();
			callback = null;
			return;
		}

		OfferAdapter adapter = new OfferAdapter(this, LayoutIds.offer_wall_item, offerIds);
		
		// One "Shown" event per offer id each time onCreate runs.
		for(Object offerId: offerIds) {
			tracker.sendEvent("Offer", "Shown", (String)offerId, null);
		}
		

		setListAdapter(adapter);
		
		offerwallName = availableAds.getOfferwallName();
		tracker.sendEvent("OfferWall", "Shown", offerwallName, null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The dialog stays up until onPause, which comes as the view intent takes the foreground.
		showDialog();
		List offerIds = availableAds.getOfferwallOfferIds();
		String offerId = (String) offerIds.get(position);

		Offer offer = availableAds.getOfferById(offerId);

		// Built from the placement, the app id and the row position, and appended directly to the
		// click URL.
		String tracingParams = AdsManager.buildTrackingParams(AdPlacement.OFFER_WALL, AppInfo.getAppId(this), position);
		final String clickUrl = offer.getClickUrl() + tracingParams;
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
		startActivity(i);
		// Recording the package lets a later package-added broadcast or
		// wasIncentivizedDownloadInstalled report the install.
		IxnerenAds.get().trackInstallation(this, InlineAdController.getPackage(offer));
		// Reads the static once into a local and clears it after running, so repeated clicks run
		// the callback once.
		Runnable tmpCallback = callback;
		if (tmpCallback != null) {
			tmpCallback.run();
			callback = null;
		}
		tracker.sendEvent("Offer", "Clicked", offer.getId(), null);
		tracker.sendEvent("Offer", "ClickedPosition", "Position_"+position, null);
		tracker.sendEvent("OfferWall", "Clicked", offerwallName, null);		
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissDialog();
	}

}
