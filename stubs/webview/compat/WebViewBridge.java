// Stand-in for the moved androidx.webkit JavaScriptReplyProxy (package webview.compat): the reply
// proxy of WebViewCompat.PostMessageListener. No WebView here supports message listeners, so none
// is ever made.
package webview.compat;

public abstract class WebViewBridge {
}
