/*
 * Shows the unlimited-slides restriction dialog as soon as the activity is created, then finishes.
 * Both the dialog callback and any activity result lead to finishWithResult, which reports
 * RESULT_OK while ads are still shown and RESULT_CANCELED otherwise.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.BitmapCallback;
import com.ixneren.slideshow.paywall.PurchaseManager;
import com.ixneren.slideshow.paywall.RestrictionDialog;

public class ShowRestrictionDialogActivity extends AppCompatActivity {
    private void finishWithResult() {
        // Ads turned off during the dialog yield RESULT_CANCELED to the caller.
        if (AppPreferences.getInstance(this).shouldShowAds()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PurchaseManager.getInstance().showRestrictionWithCallback(this, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES, new BitmapCallback<Void>() {
            @Override
            public void onResult(Void r) {
                finishWithResult();
            }
        });
    }
}
