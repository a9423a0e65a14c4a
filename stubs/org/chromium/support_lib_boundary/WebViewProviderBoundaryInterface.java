// Stand-in for the WebView support-library boundary interface (org.chromium.support_lib_boundary,
// shipped only inside the androidx.webkit AAR): a type only, as the code uses it.
package org.chromium.support_lib_boundary;

public interface WebViewProviderBoundaryInterface {
}
