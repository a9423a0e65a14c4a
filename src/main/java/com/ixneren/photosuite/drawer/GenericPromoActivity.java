/*
 * Shows a promotion page for the app whose package arrives in the "etpn" extra, using offer data
 * from IxnerenAds. onCreate looks for the offer whose normalized id equals that package and that
 * has a landing image. If it finds none, it opens the store page at once and closes. Otherwise
 * tapping the landing image or the open button opens the store page, and onResume closes with
 * RESULT_OK once the package is installed.
 */
package com.ixneren.photosuite.drawer;

import AppResources.LayoutIds;
import AppResources.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;

import image.loader.ImageDownloader;

import java.util.List;

public class GenericPromoActivity extends Activity {
	private ImageDownloader imageLoader;
	private String packageName = null;
	private Offer offer = null;
	private ImageView landingImage;
	private View openButton;
	private AdPlacement source;

	private void openOfferApp() {
		AppInfo.openAppStorePage(this, source, packageName);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.generic_promo);
		findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		source = AdPlacement.PHOTOSUITE_DRAWER;
		if (getIntent()!=null) {
			if (getIntent().hasExtra("source")) {
				source = AdPlacement.fromName(getIntent().getStringExtra("source"));
			}
			
			if (getIntent().hasExtra("etpn")) {
				packageName = getIntent().getStringExtra("etpn");
			}
		}
		
		// Without a target package nothing can be shown or opened, so the activity closes
		// immediately.
		if (packageName==null) {
			finish();
			return;
		}
	
		imageLoader = new ImageDownloader(this, "generic_promo", 2);
		landingImage = (ImageView)findViewById(ViewIds.landing_image);

		List<Offer> offers = IxnerenAds.get().getOffers();
		if (offers!=null) {
			for (Offer o : offers) {
				// This local shadows the field, so the comparison below uses this.packageName for
				// the target.
				String packageName = o.getId();
				// ids starting with a dot are relative to the com.ixneren namespace
				if (packageName.startsWith(".")) {
					packageName = "com.ixneren"+packageName;
				}
				if (packageName.equals(this.packageName)) {
					String landingPageUrl = o.getLandingPageImageUrl();
					if (landingPageUrl!=null) {
						imageLoader.loadFile(landingPageUrl, landingImage);
						landingImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openOfferApp();
							}
						});
						// offer is recorded only when a landing image URL exists; a matching offer
						// without one still stops the loop and leaves offer null.
						offer = o;
					}
					break;
				}
			}
		}
		
		// This covers a null offer list, no matching id and a match without a landing image: each
		// goes straight to the store page and closes.
		if (offer==null) {
			openOfferApp();
			finish();
		} else {
			TextView titleView = (TextView)findViewById(ViewIds.offer_title);
			titleView.setText(offer.getTitle());
			
			TextView descriptionView = (TextView)findViewById(ViewIds.offer_description);
			descriptionView.setText(offer.getDescription());

			
			ImageView imageView =(ImageView)findViewById(ViewIds.offer_image);
			imageLoader.loadFile(offer.getImageUrl(), imageView);
			
			openButton = findViewById(ViewIds.open_button);
			openButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openOfferApp();
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (AppInfo.isPackageInstalled(this, packageName)) {
			setResult(RESULT_OK);
			finish();
			return;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		AnalyticsHolder.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsHolder.getInstance().activityStop(this);
	}

}
