/*
 * Dialog screen asking whether to see more apps. Each way out sends a "SeeMoreApps"/"Clicked"
 * analytics event labelled "Yes", "NotNow" or "Back". "Yes" also opens OfferWallActivity. tracker
 * is assigned in onCreate, so onBackPressed depends on onCreate having run first.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixneren.common.android.AnalyticsTracker;

public class MoreAppsDialogActivity extends Activity {
	private AnalyticsTracker tracker;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		tracker.sendEvent("SeeMoreApps", "Clicked", "Back", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.more_apps_dialog);
		
		tracker = AnalyticsTracker.getInstance(this);
		tracker.sendScreen("MoreAppsDialogActivity");

		Button yesButton = (Button) findViewById(IdRes.yes_button);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the wall without calling OfferWallActivity.setCallback, so the wall runs
				// whatever callback was stored earlier, if any.
				Intent intent = new Intent(MoreAppsDialogActivity.this, OfferWallActivity.class);
				MoreAppsDialogActivity.this.startActivity(intent);

				tracker.sendEvent("SeeMoreApps", "Clicked", "Yes", null);
				// Finishing after starting the wall keeps this dialog off the back stack, so Back
				// from the wall does not return here.
				finish();
			}
		});

		Button noButton = (Button) findViewById(IdRes.not_now_button);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.sendEvent("SeeMoreApps", "Clicked", "NotNow", null);
				finish();
			}
		});
	}

}
