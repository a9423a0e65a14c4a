/*
 * Shows the signed-in email, the current plan and, when it has one, its end date, with only the
 * sign-in or only the sign-out button visible. Every refresh goes through showAccount, which is
 * called from onResume, after a sign-in result and straight after sign-out. The user comes from
 * AuthHelper, while the plan and expiry come from the PurchaseManager singleton.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.slideshow.paywall.PurchaseManager;
import com.ixneren.slideshow.paywall.SkuDetails;

import java.text.DateFormat;
import java.util.Date;

/**
 * The account and subscription of the user, opened from Settings in the subscription model: who is
 * signed in, the current plan and its end, sign in and out, and the store's subscription page.
 */
public class AccountDetailsActivity extends AppCompatActivity {
    /**
     * These are the request codes of the started activities. Only the sign-in code is handled in
     * onActivityResult; a return from subscription settings is picked up by the onResume refresh.
     */
    private static final int REQUEST_SIGN_IN = 1011;
    private static final int REQUEST_SUBSCRIPTION_SETTINGS = 1012;

    private TextView emailView;
    private TextView planView;
    private TextView expiryView;
    private View signInButton;
    private View signOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);
        setTitle(R.string.account_details_title);

        emailView = (TextView) findViewById(R.id.account_email);
        planView = (TextView) findViewById(R.id.account_plan);
        expiryView = (TextView) findViewById(R.id.account_expiry);
        signInButton = findViewById(R.id.sign_in_button);
        signOutButton = findViewById(R.id.sign_out_button);

        // Sign-in and sign-out log an analytics event before acting; the subscription button logs
        // none.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().logEvent("accountDetailsClick", "sign_in");
                AuthHelper.startSignIn(AccountDetailsActivity.this, REQUEST_SIGN_IN);
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().logEvent("accountDetailsClick", "sign_out");
                AuthHelper.signOut(AccountDetailsActivity.this);
                // Refreshes with a null user directly instead of asking AuthHelper again, so the
                // screen shows the signed-out state at once.
                showAccount(null);
            }
        });
        findViewById(R.id.manage_subscription_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseManager.openSubscriptionSettings(AccountDetailsActivity.this, REQUEST_SUBSCRIPTION_SETTINGS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the view is rebuilt from the current user and
        // PurchaseManager state each time.
        showAccount(AuthHelper.getCurrentUser());
    }

    /**
     * A null user means signed out: the email line shows the signed-out text and only the sign-in
     * button is visible; otherwise only sign-out is visible. A null plan shows the no-plan text.
     */
    private void showAccount(FirebaseUser user) {
        boolean signedIn = user != null;
        emailView.setText(signedIn ? user.getEmail() : getString(R.string.account_signed_out));
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);

        PurchaseManager purchaseManager = PurchaseManager.getInstance();
        SkuDetails plan = purchaseManager.getCurrentPlan();
        planView.setText(plan == null ? getString(R.string.account_no_plan)
                : getString(R.string.account_plan, plan.getTitle()));

        // Only the 30-day pass has an end date; subscriptions renew.
        long expiryTime = purchaseManager.getExpiryTime();
        // Zero or a negative time hides the expiry line; a positive time is shown as a
        // medium-length date in the default locale.
        if (expiryTime > 0) {
            expiryView.setVisibility(View.VISIBLE);
            expiryView.setText(getString(R.string.account_expires,
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiryTime))));
        } else {
            expiryView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            // The result goes to AuthHelper first so the refresh below reads the user it produced;
            // onResume, which follows onActivityResult, refreshes once more.
            AuthHelper.handleSignInResult(this, resultCode, data);
            showAccount(AuthHelper.getCurrentUser());
        }
    }
}
