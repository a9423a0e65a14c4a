package webview.compat;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

import internal.FeatureChecker;
import internal.PackageInfoHelper;
import internal.WebViewAdapter;
import internal.WebViewLoader;
import internal.WebViewProviderFactory;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Static helpers that pass WebView calls on to the WebView provider, after checking that the
 * needed feature is supported.
 */
public abstract class WebViewCompat {
    private static final Uri WILDCARD_URI = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    /**
     * Empty marker interface.
     */
    public interface WebViewMarker {}

    /**
     * Adds a message listener to the WebView for origins that match the given rules.
     *
     * @param webview the WebView.
     * @param name the name under which the listener is registered.
     * @param allowedOriginRules the matching rules for an allowed origin.
     * @param listener the callback to be invoked when a message is posted.
     * Throws if the feature is not supported.
     */
    public static void addWebMessageListener(WebView webview, String name,
            Set<String> allowedOriginRules, PostMessageListener listener) {
        // The feature check runs first, so an unsupported provider throws before any provider
        // object is created for the WebView.
        if (!FeatureChecker.WEB_MESSAGE_LISTENER.isAvailable()) {
            throw FeatureChecker.createUnsupportedException();
        }
        // The provider takes an array, so the rule set is copied into one; an empty set gives an
        // empty array, and a null set throws NullPointerException.
        getProvider(webview).addWebMessageListener(
                name, allowedOriginRules.toArray(new String[0]), listener);
    }

    /**
     * Removes the message listener registered under the given name.
     *
     * @param webview the WebView.
     * @param name the name used earlier with addWebMessageListener.
     * Throws if the feature is not supported.
     */
    public static void removeWebMessageListener(WebView webview, String name) {
        if (!FeatureChecker.WEB_MESSAGE_LISTENER.isAvailable()) {
            throw FeatureChecker.createUnsupportedException();
        }
        getProvider(webview).removeWebMessageListener(name);
    }

    /**
     * Each call asks the factory for a new boundary object for this WebView; nothing is cached
     * here.
     */
    private static WebViewProviderBoundaryInterface createProvider(WebView webView) {
        return getFactory().createWebView(webView);
    }

    /**
     * Returns the package info of the WebView implementation.
     */
    public static PackageInfo getCurrentWebViewPackage() {
        return PackageInfoHelper.getPackageInfo();
    }

    private static WebViewProviderFactory getFactory() {
        return WebViewLoader.getFactory();
    }

    /**
     * A new adapter is built on every call, so no adapter is kept between calls.
     */
    private static WebViewAdapter getProvider(WebView webView) {
        return new WebViewAdapter(createProvider(webView));
    }

    /**
     * Reports whether the loaded WebView runs in multi-process mode, and throws if that query is
     * not supported. It reads the factory's statics, so no WebView is needed.
     */
    public static boolean isMultiProcessEnabled() {
        if (!FeatureChecker.MULTI_PROCESS_QUERY.isAvailable()) {
            throw FeatureChecker.createUnsupportedException();
        }
        return getFactory().getStatics().isMultiProcessEnabled();
    }

    /**
     * Passes a boolean option on to the WebView provider.
     *
     * @param webview the WebView.
     * @param appearsInNetworkStack the option value.
     * Throws if the feature is not supported.
     */
    public static void setWebViewOption(WebView webview, boolean appearsInNetworkStack) {
        if (!FeatureChecker.WEB_VIEW_OPTION.isAvailable()) {
            throw FeatureChecker.createUnsupportedException();
        }
        getProvider(webview).setWebViewOption(appearsInNetworkStack);
    }

    /**
     * A listener interface to receive a posted message.
     */
    public interface PostMessageListener {
        /**
         * Called when a message is posted.
         *
         * @param view The WebView.
         * @param message The message.
         * @param sourceOrigin The origin of the sender.
         * @param isMainFrame Whether the message is posted from the main frame
         * @param replyProxy the object used to post a message back.
         */
        void onPostMessage(WebView view, WebMessage message,
                Uri sourceOrigin, boolean isMainFrame, WebViewBridge replyProxy);
    }
}
