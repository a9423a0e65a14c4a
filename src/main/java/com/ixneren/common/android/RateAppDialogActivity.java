/*
 * Shows a title-less screen with three buttons, and every button finishes the activity. Rate opens
 * the store through RateAppHelper, and later just closes. No thanks opens the app's store page
 * itself, choosing the URI by the manufacturer string.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

/**
 * Activity that leads the user to the store, if they want to leave feedback.
 */
public class RateAppDialogActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ResourceIds.RateDialogResourceIds.layout);
		
		final Activity activity = this;
	
		((Button)findViewById(ResourceIds.ButtonResourceIds.rateButton)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					RateAppHelper.openStore(RateAppDialogActivity.this);
					activity.finish();
				}
		});
		
		((Button)findViewById(ResourceIds.ButtonResourceIds.laterButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
	    });
		
		((Button)findViewById(ResourceIds.ButtonResourceIds.noThanksButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 
				if(AppInfo.getManufacturer(RateAppDialogActivity.this).contains("SMSNG")) {
	                Intent sintent = new Intent();
	                sintent.setData(Uri.parse("samsungapps://ProductDetail/" + AppInfo.getPackageName(RateAppDialogActivity.this)));
	                sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(sintent);
	                activity.finish();

				}
				else {
	                startActivity(
	    					  new Intent(Intent.ACTION_VIEW,  
	    						Uri.parse("market://details?id=" + AppInfo.getPackageName(RateAppDialogActivity.this))));
	                activity.finish();
				}
			}
	    });
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs in onStart, so each time this screen becomes visible again counts as a launch.
		RateAppHelper.recordLaunch(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
