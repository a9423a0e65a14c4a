// Stand-in for the moved androidx.webkit helper (package internal) that finds the WebView package:
// the framework's answer on API 26 and later, none before.
package internal;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

public final class PackageInfoHelper {
    private PackageInfoHelper() {
    }

    public static PackageInfo getPackageInfo() {
        if (Build.VERSION.SDK_INT >= 26) {
            return WebView.getCurrentWebViewPackage();
        }
        return null;
    }
}
