/*
 * Full-screen sale offer with a buy button that opens the purchase plan screen for the end-of-2017
 * monthly sale SKU. The screen tells SaleNotifier it was opened and logs launch, buy and back
 * events under one analytics category. Back and every resume by a paying user leave the offer for
 * MainActivity, so returning from a completed purchase closes it.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.slideshow.paywall.PurchaseManager;

import products.Sku;

public class Sale2017Activity extends AppCompatActivity {
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishes, so the sale screen is not left on the back stack under the main screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        AnalyticsHolder.getInstance().logEvent("sale2017Notification", "click_back");
        openMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // The status bar colour only takes effect once translucency is cleared and system bar
        // backgrounds are drawn by the window.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xff960725);

        setContentView(R2.layout.activity_sale2017);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        SaleNotifier.onSaleScreenOpened(this);

        AnalyticsHolder.getInstance().logEvent("sale2017Notification", "launch");
        ((Button) findViewById(R2.id.sale_buy_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().logEvent("sale2017Notification", "click_buy");

                Intent i = new Intent(Sale2017Activity.this, PurchasePlanActivity.class);
                // The SKU id travels in the "epp" extra so the plan screen can use the sale
                // product.
                i.putExtra("epp", Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getId());
                startActivity(i);
            }
        });
        TextView descriptionBox = (TextView) findViewById(R2.id.sale_description);
        // The discount text is inserted into the description format string.
        descriptionBox.setText(getString(R2.string.sale_description_format, getString(R2.string.sale_discount)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, including after returning from the purchase screen.
        if (PurchaseManager.getInstance().isPayingUser()) {
            //already premium, no need to show the sale
            openMainActivity();
        }
    }
}
