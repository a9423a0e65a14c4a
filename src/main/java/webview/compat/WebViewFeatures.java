package webview.compat;

import internal.FeatureChecker;

/**
 * Public entry point for runtime feature checks; calls go straight to the internal checker.
 */
public abstract class WebViewFeatures {
    /**
     * Indicates whether a given feature is supported by the currently loaded WebView implementation.
     *
     * @param feature The feature to check for runtime support.
     * @return {@code true} if the given feature is supported by the currently loaded WebView
     *     implementation
     */
    public static boolean isSupported(String feature) {
        return FeatureChecker.isSupported(feature);
    }

}
