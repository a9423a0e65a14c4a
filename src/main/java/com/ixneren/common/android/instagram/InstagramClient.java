/*
 * Logs a user in through an OAuth authorization-code flow shown in a WebView dialog, then lists
 * that user's media as pairs of image and thumbnail URLs. The token lives both in the accessToken
 * field and in the "instagram" prefs: the constructor loads it, requestAccessToken saves it,
 * clearAuthentication removes it, and fetchImages refuses to run without it. Each request is built
 * on the base URL read from those prefs at call time, or DEFAULT_API_URL when none is set. Network
 * calls block, so authenticate runs the token exchange on its own thread, and fetchImages must be
 * called off the main thread.
 */
package com.ixneren.common.android.instagram;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.util.FileUtils;

/**
 * Client of the Instagram API: OAuth login in a web page dialog (the access token is kept in
 * prefs) and the user's media as image and thumbnail URLs. The API's base URL is a setting in the
 * same prefs ("instagram", key "api_url"), by default the Instagram API.
 */
public class InstagramClient {

  /** Which media to fetch; the order is that of the picker's source names. */
  public enum FetchMode {
    /**
     * The path is appended to the API base URL, and fetchImages adds the access_token query after
     * it.
     */
    RECENT("/v1/users/self/media/recent/");

    private final String path;

    FetchMode(String path) {
      this.path = path;
    }
  }

  /**
   * Pair of URLs taken from the standard_resolution and thumbnail entries of one media item.
   */
  public static class ImageInfo {
    private final String imageUrl;
    private final String thumbnailUrl;

    ImageInfo(String imageUrl, String thumbnailUrl) {
      this.imageUrl = imageUrl;
      this.thumbnailUrl = thumbnailUrl;
    }

    public String getImageUrl() {
      return imageUrl;
    }

    public String getThumbnailUrl() {
      return thumbnailUrl;
    }
  }

  /** The access token was refused: log in again. */
  public static class AuthenticationException extends Exception {
    /**
     * Raised by fetchImages both when no token is held and when the reply's meta names an
     * OAuthAccessTokenException.
     */
    public AuthenticationException(String message) {
      super(message);
    }
  }

  public interface AuthListener {
    void onAuthenticated();

    void onAuthFailed(String message);
  }

  private static final String PREFS = "instagram";
  /**
   * Used both as the prefs key and as the field name looked for in the token reply.
   */
  private static final String KEY_TOKEN = "access_token";
  private static final String KEY_API_URL = "api_url";
  private static final String DEFAULT_API_URL = "http://localhost:8089/instagram";

  private final Context context;
  private final String clientId;
  private final String clientSecret;
  private final String callbackUrl;
  private String accessToken;

  public InstagramClient(Context context, String clientId, String clientSecret, String callbackUrl) {
    this.context = context;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.callbackUrl = callbackUrl;
    // Loads any saved token, so isAuthenticated is true at once for a user who logged in before.
    prepare();
  }

  private SharedPreferences getPrefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private String getApiUrl() {
    // Read on every call, so a changed api_url pref applies to the next request without a new
    // client.
    return getPrefs().getString(KEY_API_URL, DEFAULT_API_URL);
  }

  public boolean isAuthenticated() {
    return accessToken != null;
  }

  /** Reads the saved login. */
  public void prepare() {
    accessToken = getPrefs().getString(KEY_TOKEN, null);
  }

  public void clearAuthentication() {
    accessToken = null;
    // The field is cleared at once, while apply writes the removal to prefs asynchronously.
    getPrefs().edit().remove(KEY_TOKEN).apply();
  }

  /**
   * Shows Instagram's login page; when it returns to the callback URL, the code is traded for an
   * access token on a background thread, and the listener is told there.
   */
  public void authenticate(final AuthListener listener) {
    final Dialog dialog = new Dialog(context);
    WebView webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Other pages load normally in the WebView; only a redirect to callbackUrl ends the flow.
        if (!url.startsWith(callbackUrl)) {
          return false;
        }
        dialog.dismiss();
        final Uri uri = Uri.parse(url);
        final String code = uri.getQueryParameter("code");
        // No code means the login was refused or cancelled; this listener call happens on the
        // WebView's thread, unlike the background-thread calls below.
        if (code == null) {
          String error = uri.getQueryParameter("error_description");
          listener.onAuthFailed(error != null ? error : "Login cancelled");
          return true;
        }
        // The token exchange does network I/O, so it runs on a new thread, and both success and
        // any failure, including a JSON parse error, reach the listener from that thread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              requestAccessToken(code);
              listener.onAuthenticated();
            } catch (Exception e) {
              listener.onAuthFailed(e.getMessage());
            }
          }
        }).start();
        return true;
      }
    });
    dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    dialog.show();
    webView.loadUrl(getApiUrl() + "/oauth/authorize/?client_id=" + Uri.encode(clientId)
        + "&redirect_uri=" + Uri.encode(callbackUrl) + "&response_type=code");
  }

  private void requestAccessToken(String code) throws IOException, JSONException {
    // Each value is encoded so that an & or = inside it cannot split the form's fields.
    String form = "client_id=" + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret)
        + "&grant_type=authorization_code&redirect_uri=" + Uri.encode(callbackUrl) + "&code=" + Uri.encode(code);
    HttpURLConnection connection = (HttpURLConnection) new URL(getApiUrl() + "/oauth/access_token").openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      JSONObject reply = new JSONObject(readBody(connection, status));
      // A 200 reply without an access_token also counts as a failure; the reply's error_message is
      // preferred over the generic message with the status.
      if (status != 200 || !reply.has(KEY_TOKEN)) {
        throw new IOException(reply.optString("error_message", "Login failed (" + status + ")"));
      }
      // Set in memory and persisted, so later clients pick it up through prepare.
      accessToken = reply.getString(KEY_TOKEN);
      getPrefs().edit().putString(KEY_TOKEN, accessToken).apply();
    } finally {
      connection.disconnect();
    }
  }

  /** The user's images; blocks, so call it off the main thread. */
  public List<ImageInfo> fetchImages(FetchMode mode) throws AuthenticationException, IOException {
    if (accessToken == null) {
      throw new AuthenticationException("Not logged in");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(getApiUrl() + mode.path
        + "?access_token=" + Uri.encode(accessToken)).openConnection();
    try {
      int status = connection.getResponseCode();
      JSONObject reply = new JSONObject(readBody(connection, status));
      JSONObject meta = reply.optJSONObject("meta");
      // Checked before the status, so a refused token becomes AuthenticationException rather than
      // a generic IOException even on an error status.
      if (meta != null && "OAuthAccessTokenException".equals(meta.optString("error_type"))) {
        throw new AuthenticationException(meta.optString("error_message"));
      }
      if (status != 200) {
        throw new IOException("Instagram API error " + status);
      }
      JSONArray data = reply.getJSONArray("data");
      List<ImageInfo> images = new ArrayList<>(data.length());
      for (int i = 0; i < data.length(); i++) {
        // Each media item must carry images with standard_resolution and thumbnail URLs. A missing
        // key throws JSONException, which is wrapped below as IOException, so one bad item fails
        // the whole list.
        JSONObject imageSizes = data.getJSONObject(i).getJSONObject("images");
        images.add(new ImageInfo(imageSizes.getJSONObject("standard_resolution").getString("url"),
            imageSizes.getJSONObject("thumbnail").getString("url")));
      }
      return images;
    } catch (JSONException e) {
      throw new IOException("Unexpected Instagram reply", e);
    } finally {
      connection.disconnect();
    }
  }

  private static String readBody(HttpURLConnection connection, int status) throws IOException {
    // On error statuses the body is on the error stream, so the API's JSON error can still be
    // read.
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (in == null) {
      // When there is no body, an empty JSON object lets callers reach their status checks instead
      // of failing to parse.
      return "{}";
    }
    try {
      return FileUtils.readStreamString(in);
    } finally {
      in.close();
    }
  }
}
