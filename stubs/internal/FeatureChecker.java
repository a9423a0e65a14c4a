// Stand-in for the moved androidx.webkit WebViewFeatureInternal (package internal). The WebView
// on this machine has no support-library features, so every feature reports unavailable.
package internal;

public final class FeatureChecker {
    public static final FeatureChecker WEB_MESSAGE_LISTENER = new FeatureChecker("WEB_MESSAGE_LISTENER");
    public static final FeatureChecker MULTI_PROCESS_QUERY = new FeatureChecker("MULTI_PROCESS");
    public static final FeatureChecker WEB_VIEW_OPTION = new FeatureChecker("WEB_VIEW_OPTION");

    private static final FeatureChecker[] FEATURES = {WEB_MESSAGE_LISTENER, MULTI_PROCESS_QUERY, WEB_VIEW_OPTION};

    private final String name;

    private FeatureChecker(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return false;
    }

    public static boolean isSupported(String feature) {
        for (FeatureChecker checker : FEATURES) {
            if (checker.name.equals(feature)) {
                return checker.isAvailable();
            }
        }
        return false;
    }

    public static RuntimeException createUnsupportedException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
