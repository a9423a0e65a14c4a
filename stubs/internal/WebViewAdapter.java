// Stand-in for the moved androidx.webkit WebViewProviderAdapter (package internal): passes the
// WebViewCompat calls on to a WebView's support-library provider. The boundary interface here has
// no members (no provider exists on this machine), so each call throws FeatureChecker's
// unsupported exception.
package internal;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import webview.compat.WebViewCompat;

public final class WebViewAdapter {

    public WebViewAdapter(WebViewProviderBoundaryInterface provider) {
    }

    public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules,
            WebViewCompat.PostMessageListener listener) {
        throw FeatureChecker.createUnsupportedException();
    }

    public void removeWebMessageListener(String jsObjectName) {
        throw FeatureChecker.createUnsupportedException();
    }

    public void setWebViewOption(boolean appearsInNetworkStack) {
        throw FeatureChecker.createUnsupportedException();
    }
}
