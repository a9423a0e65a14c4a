// Stand-in for the moved androidx.webkit WebViewGlueCommunicator (package internal). No WebView
// APK with the support library is loaded here, so the factory it gives supports nothing: each of
// its calls throws FeatureChecker's unsupported exception.
package internal;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewLoader {
    private static final WebViewProviderFactory UNSUPPORTED = new WebViewProviderFactory() {
        @Override
        public WebViewProviderBoundaryInterface createWebView(WebView webView) {
            throw FeatureChecker.createUnsupportedException();
        }

        @Override
        public Statics getStatics() {
            throw FeatureChecker.createUnsupportedException();
        }
    };

    private WebViewLoader() {
    }

    public static WebViewProviderFactory getFactory() {
        return UNSUPPORTED;
    }
}
