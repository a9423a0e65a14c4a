/*
 * Shows the terms page in a WebView, with the URL read from RemoteConfig under "smTermsUrl". A
 * loading view is shown while a page loads and hidden when loading finishes or fails. The banner
 * ads and analytics follow the activity's lifecycle.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.ads.lib.BannerManager;

public class TermsActivity extends AppCompatActivity {
    private BannerManager adHelper;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drawn edge to edge; WindowInsetsHelper pads content_root so content clears the system
        // bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R2.layout.activity_terms);
        WindowInsetsHelper.apply(this, findViewById(R2.id.content_root));

        loadingView = findViewById(R2.id.terms_loading);
        WebView webView = (WebView)findViewById(R2.id.terms_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The spinner is also hidden on error, so it does not stay up after a failed load.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView rather than handing it to
                // another app.
                return false;
            }
        });
        webView.loadUrl(RemoteConfig.getInstance().getString("smTermsUrl"));

        // Created after the content view is set; destroy, pause and resume call it without a null
        // check.
        adHelper = AdHelper.prepareAds(this);
    }

    @Override
    protected void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adHelper.resume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        AnalyticsHolder.getInstance().onActivityStart(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsHolder.getInstance().onActivityStop(this);

        super.onStop();
    }

}
