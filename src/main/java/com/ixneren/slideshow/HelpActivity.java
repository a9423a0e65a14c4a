/*
 * Shows the help screen with a banner ad and one FAQ entry. Tapping the entry returns RESULT_OK
 * with the "more_actions" extra to the caller, and the activity finishes. The banner is created in
 * onCreate and then paused, resumed and destroyed alongside the activity lifecycle.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import ids.Layouts;
import ids.ViewIds;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.WindowInsetsHelper;

public class HelpActivity extends AppCompatActivity {

  private BannerManager bannerManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);

    setContentView(Layouts.help);
    WindowInsetsHelper.apply(this, findViewById(ViewIds.toolbar));

    // Created here and used in onPause, onResume and onDestroy, so those methods depend on
    // onCreate having reached this line.
    bannerManager = AdHelper.prepareAds(this);

    findViewById(ViewIds.help_faq).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnalyticsHolder.getInstance().logEvent("helpItemClicked", "faq");
        Intent data = new Intent();
        // The caller reads the value 101 under "more_actions" from the returned Intent.
        data.putExtra("more_actions", 101);

        setResult(RESULT_OK, data);
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Called before super.onDestroy, so the banner is released while the activity still exists.
    bannerManager.destroy();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    bannerManager.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    bannerManager.resume();
  }

  @Override
  protected void onStart() {
    AnalyticsHolder.getInstance().startTracking(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    AnalyticsHolder.getInstance().stopTracking(this);
    super.onStop();
  }

}
