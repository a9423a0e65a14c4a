// Stand-in for the moved androidx.webkit WebViewProviderFactory (package internal): makes the
// support-library provider of a WebView, and gives the provider's statics.
package internal;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewProviderFactory {
    WebViewProviderBoundaryInterface createWebView(WebView webView);

    Statics getStatics();

    interface Statics {
        boolean isMultiProcessEnabled();
    }
}
