/*
 * Settings screen whose switches write directly to AppPreferences, ContentPackStore and
 * PhotoshootSettings, each row click flipping its switch. The watermark and HEVC switches refuse
 * changes while the bound RenderingManager reports an active render. Without the subscription
 * model, a remove-ads banner starts an in-app purchase; an "OPEN_IAP" launch shows a loading view
 * until the restore callback either restores the purchase or starts buying. A completed or
 * restored purchase turns ads off, hides the banner and thanks the user.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import app.billing.BillingActivity;
import app.billing.BillingManager;
import app.content.ContentPackStore;
import export.HevcExportPreparer;
import sku.SkuProvider;
import sku.SkuProviders;
import app.util.AdTypeSwitches;
import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.photoshoot.PhotoshootSettings;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.slideshow.paywall.PurchaseManager;
import com.ixneren.slideshow.paywall.RestrictionDialog;
import com.ixneren.video.rendering.RenderingManager;

public class SettingsActivity extends BillingActivity {

    private static final String TAG3 = "SettingsActivity";

    private LinearLayout iapBanner;
    private View loadingView;
    private BannerManager adHelper;
    /**
     * Bound in onStart and unbound in onStop; hasPendingRender depends on this binding.
     */
    private RenderingManager renderingManager = new RenderingManager();
    private PhotoshootSettings photoshootSettings;
    private ContentPackStore contentPackStore;
    private final SkuProvider skuProvider = SkuProviders.get();
    /**
     * Set only on a fresh create with the banner shown; cleared after the first restore callback.
     */
    private boolean openIapOnStart = false;

    /**
     * False when no renderer is attached, so switches stay editable outside a render.
     */
    private boolean hasPendingRender(){
        if (renderingManager.getRenderer() != null) {
            return renderingManager.getRenderer().isRendering();
        }
        return false;
    }

    private void startPurchase() {
        purchase(skuProvider.getSku());
    }

    private boolean tryRestorePurchase(Context context, BillingResult purchaseResult, BillingManager.PurchaseHistory purchases) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Restores only for a response code of 0, a history that contains the provider's SKU, and
        // isRatingShown still false; a null history counts as nothing to restore.
        if (purchaseResult.getResponseCode() == 0 && purchases != null && purchases.containsProduct(skuProvider.getSku()) && !appPreferences.isRatingShown()) {
            AnalyticsHolder.getInstance().logEvent("iap_ads", "restored");
            removeAds(context);

            return true;
        }

        return false;
    }

    private void removeAds(Context context) {
        AnalyticsHolder.getInstance().logEvent("iap_ads", "removed");
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // The rating-shown flag serves as the purchased marker here: tryRestorePurchase and the
        // banner check in onCreate both test it.
        appPreferences.markRatingShown();
        // Saved immediately rather than with saveAsync.
        appPreferences.save();
        AdTypeSwitches.disableAll();
        ((CompoundButton) findViewById(R2.id.watermark_switch)).setChecked(false);
    }

    private void showPurchaseThanks() {
        adHelper.hideBanner(SettingsActivity.this);
        iapBanner.setVisibility(View.GONE);
        Toast.makeText(SettingsActivity.this, R2.string.ads_removed_thanks, Toast.LENGTH_LONG).show();
    }

    private void showPurchaseError() {
        // Shown for a change attempted during a render, not for a billing failure.
        Toast.makeText(SettingsActivity.this, R2.string.settings_locked_while_rendering, Toast.LENGTH_LONG).show();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is drawn edge to edge; WindowInsetsHelper below pads content_root for the system
        // bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_settings);

        loadingView = findViewById(R2.id.settings_loading);
        WindowInsetsHelper.apply(this, findViewById(R2.id.content_root));

        final AppPreferences appPreferences = AppPreferences.getInstance(this);
        View root = findViewById(R2.id.account_details);
        // The account details row is interactive only in the subscription model and hidden
        // otherwise.
        if (PurchaseManager.isSubscriptionModel()) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SettingsActivity.this, AccountDetailsActivity.class));
                }
            });
        } else {
            root.setVisibility(View.GONE);
        }

        View mpRow = findViewById(R2.id.use_device_player_row);
        final CompoundButton useDeviceMpSwitch = (CompoundButton) findViewById(R2.id.use_device_player_switch);
        mpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row flips the stored value, not the switch state, and the switch listener
                // then stores the same value again.
                boolean useDeviceMediaPlayer = !appPreferences.isUseDeviceMediaPlayer();
                useDeviceMpSwitch.setChecked(useDeviceMediaPlayer);
                appPreferences.setUseDeviceMediaPlayer(useDeviceMediaPlayer);
                appPreferences.saveAsync();
            }
        });

        useDeviceMpSwitch.setChecked(appPreferences.isUseDeviceMediaPlayer());
        useDeviceMpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appPreferences.setUseDeviceMediaPlayer(isChecked);
                appPreferences.saveAsync();
            }
        });

        contentPackStore = ContentPackStore.getInstance(this);
        final CompoundButton showNotificationsSwitch = (CompoundButton) findViewById(R2.id.notifications_switch);
        showNotificationsSwitch.setChecked(contentPackStore.isShowNotifications());
        showNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contentPackStore.setShowNotifications(isChecked);
                contentPackStore.saveAsync(SettingsActivity.this);
            }
        });

        View showNotificationRow = findViewById(R2.id.notifications_row);
        showNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store is updated before the switch, so the switch listener writes the same
                // value.
                boolean showNotification = !contentPackStore.isShowNotifications();
                contentPackStore.setShowNotifications(showNotification);
                showNotificationsSwitch.setChecked(showNotification);
                contentPackStore.saveAsync(SettingsActivity.this);
            }
        });

        photoshootSettings = PhotoshootSettings.getInstance(this);
        final CompoundButton spnSwitch = (CompoundButton) findViewById(R2.id.spn_switch);
        spnSwitch.setChecked(photoshootSettings.isSpnEnabled());
        spnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photoshootSettings.setSpnEnabled(isChecked);
                photoshootSettings.saveAsync(SettingsActivity.this);
            }
        });
        View spnRow = findViewById(R2.id.spn_row);
        spnRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the switch; its listener does the saving.
                spnSwitch.setChecked(!photoshootSettings.isSpnEnabled());
            }
        });

        final PhotoshootSettings eppSettings = PhotoshootSettings.getInstance(this);
        final CompoundButton eppSwitch = (CompoundButton) findViewById(R2.id.epp_switch);
        eppSwitch.setChecked(eppSettings.isEppEnabled());
        eppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eppSettings.setEppEnabled(isChecked);
                eppSettings.saveAsync(SettingsActivity.this);
            }
    });



        View eppRow = findViewById(R2.id.epp_row);
        eppRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eppSwitch.setChecked(!eppSettings.isEppEnabled());
            }
        });

        // When ads are off and the flag is still false, the flag is set to true, so the watermark
        // switch below starts checked.
        if (!appPreferences.shouldShowAds() && !appPreferences.isHwEncodingTested()) {
            appPreferences.setHwEncodingTested(true);
            appPreferences.saveAsync();
        }

        final CompoundButton iapSwitch = (CompoundButton) findViewById(R2.id.watermark_switch);
        iapSwitch.setChecked(appPreferences.isHwEncodingTested());
        iapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While ads are on, the change is stored unless a render is running, in which case
                // the switch is put back. While ads are off, the switch is held checked and the
                // watermark-and-trailer restriction is shown instead.
                if (appPreferences.shouldShowAds()) {
                    if (hasPendingRender()) {
                        buttonView.setChecked(!isChecked);
                        showPurchaseError();
                    } else {
                        appPreferences.setHwEncodingTested(isChecked);
                        appPreferences.saveAsync();
                    }
                } else {
                    buttonView.setChecked(true);
                    PurchaseManager.getInstance().showRestriction(SettingsActivity.this, RestrictionDialog.Restriction.REMOVE_WATERMARK_AND_TRAILER);
                }
            }
        });
        findViewById(R2.id.watermark_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPendingRender()) {
                    showPurchaseError();
                } else {
                    // Flips from the stored value; the switch listener then applies the render
                    // check and persists.
                    boolean isHwEncodingTested = appPreferences.isHwEncodingTested();
                    iapSwitch.setChecked(!isHwEncodingTested);
                }
            }
        });

        iapBanner = (LinearLayout) findViewById(R2.id.remove_ads_banner);
        if (!PurchaseManager.isSubscriptionModel()) {

            // The banner shows only until the rating-shown flag is set by removeAds.
            boolean showIapBanner = !AppPreferences.getInstance(this).isRatingShown();
            iapBanner.setVisibility(showIapBanner ? View.VISIBLE : View.GONE);
            if (showIapBanner) {
                iapBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPurchase();
                    }
                });

                if (savedInstanceState == null) {
                    // Not reread after recreation, so a restored instance does not start a
                    // purchase again.
                    openIapOnStart = getIntent().getBooleanExtra("OPEN_IAP", false);
                }
            }
        } else {
            iapBanner.setVisibility(View.GONE);
        }

        View hevcRow = findViewById(R2.id.hevc_row);
        if (VideoSupportVerifier.getInstance().isH265Supported()){

            final CompoundButton hevcSwitch = (CompoundButton) findViewById(R2.id.hevc_switch);
            // Captured once at create time; the row click flips the switch relative to this value.
            final boolean hevcUser = AppPreferences.getInstance(this).getHevcUser();
            hevcRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hevcSwitch.setChecked(!hevcUser);
                }
            });
            hevcSwitch.setChecked(hevcUser);
            hevcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (hasPendingRender()) {
                        showPurchaseError();
                    } else {
                        // Export preparation runs on every accepted change, whichever way it goes.
                        new HevcExportPreparer(SettingsActivity.this).prepare(SettingsActivity.this);
                        appPreferences.setHevcUser(isChecked);
                        appPreferences.saveAsync();
                    }
                }
            });
        } else {
            hevcRow.setVisibility(View.GONE);
        }

        // Created last; the lifecycle methods below call it without a null check.
        adHelper = AdHelper.prepareAds(this);
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adHelper.resume();

        // The subscription row appears only for subscription-model users who no longer get ads.
        boolean showPc = !AppPreferences.getInstance(this).shouldShowAds() && PurchaseManager.isSubscriptionModel();
        findViewById(R2.id.subscription_row).setVisibility(showPc ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHolder.getInstance().onActivityStart(this);
        if (openIapOnStart) {
            // Covers the screen until onPurchasesRestored hides it.
            showLoading();
        }

        renderingManager.bind(this, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHolder.getInstance().onActivityStop(this);
        renderingManager.unbind(this);
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        purchase.c();
        AnalyticsHolder.getInstance().logEvent("iap_ads", "confirmed");

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !((String) purchase.d().get(0)).equals(skuProvider.getSku())) {
            return;
        }
        removeAds(this);
        showPurchaseThanks();
        // An IAP-launched screen closes once the purchase succeeds.
        if (openIapOnStart) {
            finish();
        }
    }

    @Override
    public void onPurchaseFailed(BillingResult result) {
        Logger2.log(TAG3, "onProductPurchaseFailed: " + BillingManager.describeResult(result));

        Toast.makeText(SettingsActivity.this, "Purchase failed: " + result.getDebugMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchasesRestored(BillingResult result, BillingManager.PurchaseHistory history) {
        new StringBuilder().append(BillingManager.describeResult(result)).append("with purchases: ").append(history.getPurchases());

        hideLoading();
        // Tries a restore first; a new purchase starts only when nothing was restored and the
        // screen was opened for IAP.
        boolean restored = tryRestorePurchase(this, result, history);
        if (restored) {
            showPurchaseThanks();
        } else if (openIapOnStart) {
            startPurchase();
        }

        // Cleared so later restore callbacks do not start another purchase.
        openIapOnStart = false;
    }
}
