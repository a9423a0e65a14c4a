/*
 * Shows a plan comparison screen whose purchase button opens PurchasePlanActivity and closes this
 * screen. Start, stop and the purchase click are all reported to the shared analytics instance.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import ids.ViewIds;
import ids.Layouts;

import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.slideshow.paywall.PurchaseManager;

public class PlanComparisonActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge is turned on before super.onCreate. The toolbar then gets its inset handling
    // from WindowInsetsHelper once the layout is set.
    EdgeToEdge.enable(this);

    super.onCreate(savedInstanceState);

    setContentView(Layouts.planComparison);

    PurchaseManager.isVideoExportEnabled();

    WindowInsetsHelper.apply(this, findViewById(ViewIds.toolbar));

    View purchaseButton = findViewById(ViewIds.purchaseButton);
    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PlanComparisonActivity.this, PurchasePlanActivity.class);
        // REORDER_TO_FRONT brings an existing PurchasePlanActivity forward instead of stacking a
        // new one. Calling finish afterwards means Back from the purchase screen does not return
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        AnalyticsHolder.getInstance().logEvent(Analytics.EventType.USER_EVENT, "planComparisonPurchaseClicked");
        finish();
      }
    });
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * onStart and onStop report to analytics as a pair, each after the superclass call.
   */
  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsHolder.getInstance().onActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsHolder.getInstance().onActivityStop(this);
  }

}
