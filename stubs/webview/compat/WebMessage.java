// Stand-in for the moved androidx.webkit WebMessageCompat (package webview.compat): the message
// type of WebViewCompat.PostMessageListener. No WebView here supports message listeners, so none
// is ever made.
package webview.compat;

public final class WebMessage {
    private WebMessage() {
    }
}
