/*
 * Shows one randomly chosen full-screen offer as a tappable image. onCreate picks the offer from
 * IxnerenAds' available ads, decodes its image from a local file path, and finishes at once if
 * either is missing. A tap opens the click URL with tracking parameters in a browser, records
 * analytics and install tracking, runs the static onClosedCallback and finishes. The back key and
 * the close button finish without running the callback.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsTracker;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;

import houseads.InlineAdController;

/**
 * 用于显示全屏广告的 activity 对象
 */
public class FullScreenOfferActivity extends Activity {

    private static final String TAG = FullScreenOfferActivity.class.getSimpleName();

    private Offer offer;
    private AnalyticsTracker tracker;

    /**
     * Static, so it must be set before the activity starts and is shared by every instance; each
     * exit path clears it, so it runs at most once.
     */
    private static Runnable onClosedCallback;

    /**
     * 设置用户点击广告后执行的回调；返回或关闭时回调会被清除
     */
    public static void setOnClosedCallback(Runnable callback) {
        onClosedCallback = callback;
    }

    @Override
    public void onBackPressed() {
        tracker.sendEvent("FullScreenOffer", "BackClicked", offer.getId(), null);
        onClosedCallback = null;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.FULL_SCREEN_OFFER);
        // Null when there are no full-screen ids or the chosen id has no matching offer.
        offer = IxnerenAds.get().getAvailableAds().getRandomFullScreenOffer();
        if (offer == null) {
            Logger2.info(TAG, "No full screen ad to show");
            onClosedCallback = null;
            this.finish();
            return;
        }
        tracker = AnalyticsTracker.getInstance(this);
        tracker.sendScreen("FullScreenOfferActivity");
        tracker.sendEvent("FullScreenOffer", "Shown", offer.getId(), null);
        ImageView imageView = (ImageView) findViewById(IdRes.IMAGE);
        // The offer's full-screen URL is used as a local file path; decodeFile returns null for a
        // missing or undecodable file.
        Bitmap image = BitmapFactory.decodeFile(offer.getFullScreenUrl());
        if (image == null) {
            this.finish();
            onClosedCallback = null;
            return;
        }
        imageView.setImageBitmap(image);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String params = AdsManager.buildTrackingParams(AdPlacement.FULL_SCREEN_OFFER, AppInfo.getPackageId
                        (FullScreenOfferActivity.this), null);
                // Tracking parameters are appended directly to the click URL string.
                String offerUrl = offer.getClickUrl() + params;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl));
                FullScreenOfferActivity.this.startActivity(browserIntent);
                tracker.sendEvent("FullScreenOffer", "Clicked", offer.getId(), null);
                IxnerenAds.get().trackInstallation(FullScreenOfferActivity.this, InlineAdController.getPackage(offer));
                // Runs once on click and is then cleared, so a later instance cannot run it again.
                if (onClosedCallback != null) {
                    onClosedCallback.run();
                    onClosedCallback = null;
                }
                FullScreenOfferActivity.this.finish();
            }
        });

        Button button = (Button) findViewById(IdRes.CLOSE_BUTTON);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClosedCallback = null;
                FullScreenOfferActivity.this.finish();
            }
        });
    }
}
