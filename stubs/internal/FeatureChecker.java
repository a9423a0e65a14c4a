// Stand-in for the moved androidx.webkit WebViewFeatureInternal (package internal). The WebView
// on this machine has no support-library features, so every feature reports unavailable.
package internal;

public final class FeatureChecker {
    public static final FeatureChecker WEB_MESSAGE_LISTENER = new FeatureChecker();
    public static final FeatureChecker MULTI_PROCESS_QUERY = new FeatureChecker();
    public static final FeatureChecker WEB_VIEW_OPTION = new FeatureChecker();

    private FeatureChecker() {
    }

    public boolean isAvailable() {
        return false;
    }

    /** Known feature or not, none is available. */
    public static boolean isSupported(String feature) {
        return false;
    }

    public static RuntimeException createUnsupportedException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
