/*
 * Exercises the picker's outside sources against a local TestServer that each test starts in setUp
 * and stops in tearDown. Each handler maps a path to a function of the request text (a query
 * string or form body) that returns the body bytes, or null. The stock test points the custom
 * source at the server, waits for two thumbnails, picks one and checks that the file written under
 * the download folder matches the served bytes. The search and Instagram tests play the web pages'
 * part by hand through the shadow WebView, calling its client and the JavaScript bridge the app
 * registered. The Facebook test only checks the signed-out login error.
 */
package com.ixneren.photopicker;

import static com.ixneren.photopicker.TestMedia.onScreen;
import static com.ixneren.testing.Views.findAll;
import static com.ixneren.testing.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixneren.common.android.instagram.InstagramCredentials;
import com.ixneren.common.android.net.ImageSearchController;
import com.ixneren.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker's outside sources: stock images, image search and Instagram served by a local HTTP
 * server, and Facebook (signed out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteSourcesTest {
  private Context context;
  private TestServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    TestMedia.MediaProvider.install();
    // A new server for each test; its base URL is the prefix that every served path and expected
    // tag is built from.
    server = new TestServer();
    base = server.getBaseUrl();
  }

  @After
  public void tearDown() {
    // Runs after each test, passing or failing, so no server outlives its test.
    server.stop();
  }

  private void serve(String path, byte[] body) {
    // The handler ignores the request and returns the same bytes each time.
    server.serve(path, input -> body);
  }

  private static byte[] jpeg(int w, int h) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A plain test photo encoded as JPEG at quality 90.
    TestMedia.photo(w, h, 0).compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private PhotoPickerActivity open(PhotoPickerActivity.IntentBuilder builder,
      PhotoPickerActivity.IntentBuilder.Source source) {
    // The faces tab is turned off for every remote source test.
    builder.setFacesTabEnabled(false);
    builder.setInitialSource(source);
    return Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();
  }

  /** Tags of the shown thumbnails (the URL each shows, once loaded). */
  private static List<Object> shownThumbnails(Activity activity) {
    // Tags read URL,0 once a thumbnail has loaded; unloaded cells have no tag and are skipped.
    List<Object> tags = new ArrayList<>();
    for (View v : findAll(activity.getWindow().getDecorView(), R.id.image)) {
      if (onScreen(v) && v.getTag() != null) {
        tags.add(v.getTag());
      }
    }
    return tags;
  }

  private static <T extends View> T shown(Activity activity, int id) {
    // Several pages may hold a view with this id, so the first whose parent is on screen is taken.
    // The cast to T is unchecked, and if no such view is shown the test fails.
    for (View v : findAll(activity.getWindow().getDecorView(), id)) {
      if (onScreen((View) v.getParent())) {
        return (T) v;
      }
    }
    throw new AssertionError("no shown view " + id);
  }

  @Test
  public void stockImagesComeFromTheBucketAndThePickedOneIsDownloaded() throws Exception {
    byte[] full = jpeg(300, 200);
    // The listing names a.jpg and b.jpg. Their thumbnails are fetched as a_th.jpg and b_th.jpg
    // from the same folder, and only b.jpg is served in full because only it is picked.
    serve("/bucket/custom_images/stock/stock.json",
        text("{\"type\":\"backgrounds\",\"files\":[\"a.jpg\",\"b.jpg\"],\"_eof\":\"eof\"}"));
    serve("/bucket/custom_images/stock/a_th.jpg", jpeg(60, 40));
    serve("/bucket/custom_images/stock/b_th.jpg", jpeg(60, 40));
    serve("/bucket/custom_images/stock/b.jpg", full);
    File downloads = context.getExternalFilesDir("downloads");

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.setCustomId("stock");
    // Requests go to the custom URL plus /custom_images/ and the custom id, as the served paths
    // show.
    builder.setCustomUrl(base + "/bucket");
    builder.setCustomTabName("Stock");
    builder.setLocalBasePath(downloads.getPath());
    PhotoPickerActivity activity = open(builder, PhotoPickerActivity.IntentBuilder.Source.CUSTOM);

    waitFor(() -> shownThumbnails(activity).size() == 2);
    assertEquals(List.of(base + "/bucket/custom_images/stock/a_th.jpg,0",
        base + "/bucket/custom_images/stock/b_th.jpg,0"), shownThumbnails(activity));
    // The cell for b is found by its thumbnail tag and clicked through its parent.
    View cellB = findAll(activity.getWindow().getDecorView(), R.id.image).stream()
        .filter(v -> String.valueOf(v.getTag()).contains("b_th")).findFirst().get();
    ((View) cellB.getParent()).performClick();
    waitFor(() -> activity.getSelectedImages().size() == 1);

    activity.findViewById(R.id.floating_button).performClick();
    waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    List<String> images = shadowOf(activity).getResultIntent().getStringArrayListExtra("images");
    assertEquals(1, images.size());
    // The download is written under the local base path, byte for byte as served.
    assertTrue(images.get(0).startsWith(downloads.getPath()));
    assertArrayEquals(full, Files.readAllBytes(new File(images.get(0)).toPath()));
  }

  @Test
  public void imageSearchShowsTheResultsOfTheSearchUrlThatThePageGives() {
    // Answers only the query q=cats. Its body lines alternate a full image URL and its thumbnail.
    server.serve("/search", query -> query.equals("q=cats")
        ? text(base + "/full1.jpg\n" + base + "/th1.jpg\n" + base + "/full2.jpg\n" + base + "/th2.jpg") : null);
    serve("/th1.jpg", jpeg(40, 40));
    serve("/th2.jpg", jpeg(40, 40));
    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.enableSearch();
    PhotoPickerActivity activity = open(builder, PhotoPickerActivity.IntentBuilder.Source.SEARCH);

    // The search page: it has loaded, and it answers the app's calls through the JS bridge.
    WebView page = shown(activity, R.id.fallbackWebview);
    ShadowWebView shadowPage = shadowOf(page);
    // The shadow WebView runs no page, so the page load is reported by calling its client's
    // onPageFinished with the last loaded URL.
    shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadedUrl());
    // The bridge the app registered under the name android, used below in place of the page's
    // script.
    ImageSearchController bridge = (ImageSearchController) shadowPage.getJavascriptInterface("android");

    EditText box = shown(activity, R.id.searchbox);
    // The trailing space in the box is trimmed: the page is asked for cats with the type Any.
    box.setText("cats ");
    shown(activity, R.id.search_button).performClick();
    assertEquals("javascript:getUrl(\"cats\",\"Any\")", shadowPage.getLastLoadedUrl());
    // Playing the page's part: handing over the search URL makes the app fetch it and then ask the
    // page to parse the response. The fetched data is then passed back as the images.
    bridge.setSearchUrl(base + "/search?q=cats");
    waitFor(() -> "javascript:parseResponse()".equals(shadowPage.getLastLoadedUrl()));
    bridge.setImages(bridge.getResponseData());

    waitFor(() -> shownThumbnails(activity).size() == 2);
    assertEquals(List.of(base + "/th1.jpg,0", base + "/th2.jpg,0"), shownThumbnails(activity));
    // The trimmed query is kept in SearchQueryCache.
    assertEquals("cats", SearchQueryCache.getInstance(context).getSavedQuery());
  }

  @Test
  public void facebookTabSignedOutShowsItsLoginAndTheLoginError() {
    PhotoPickerActivity activity = open(new PhotoPickerActivity.IntentBuilder(context),
        PhotoPickerActivity.IntentBuilder.Source.FACEBOOK);
    // Runs the posted work so the tab can show its login button.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    View login = shown(activity, R.id.login_button);
    assertEquals(View.VISIBLE, login.getVisibility());

    // With no signed-in account the login click fails, and the status text shows the error.
    login.performClick();
    TextView status = shown(activity, R.id.status_text);
    assertEquals(View.VISIBLE, status.getVisibility());
    assertTrue(status.getText().toString().startsWith("Facebook login failed: "));
  }

  @Test
  public void instagramTabLogsInAndShowsTheRecentMedia() {
    // The Instagram package is registered as installed, and the api_url preference points the API
    // at the local server, all before the picker opens.
    PackageInfo app = new PackageInfo();
    app.packageName = "com.instagram.android";
    shadowOf(context.getPackageManager()).installPackage(app);
    context.getSharedPreferences("instagram", Context.MODE_PRIVATE).edit().putString("api_url", base).commit();
    // The token exchange answers only when the form holds the expected secret and code, returning
    // the token and a user id.
    server.serve("/oauth/access_token", form -> form.contains("client_secret=s3cret") && form.contains("code=c0de")
        ? text("{\"access_token\":\"t0ken\",\"user\":{\"id\":\"1\"}}") : null);
    // Recent media is served only for that token, with one item whose thumbnail is /i1_th.jpg.
    server.serve("/v1/users/self/media/recent/", query -> query.equals("access_token=t0ken")
        ? text("{\"data\":[{\"images\":{\"thumbnail\":{\"url\":\"" + base + "/i1_th.jpg\"},"
            + "\"standard_resolution\":{\"url\":\"" + base + "/i1.jpg\"}}}]}") : null);
    serve("/i1_th.jpg", jpeg(40, 40));

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    // Client id app1, the secret, and the callback URL the login page redirects to.
    builder.setInstagramCredentials(new InstagramCredentials("app1", "s3cret", "https://callback.example/ig"));
    PhotoPickerActivity activity = open(builder, PhotoPickerActivity.IntentBuilder.Source.INSTAGRAM);
    shadowOf(android.os.Looper.getMainLooper()).idle();

    View connect = shown(activity, R.id.load_button);
    assertEquals(View.VISIBLE, connect.getVisibility());
    connect.performClick();
    // The login page: the user signs in and it returns to the callback URL with a code.
    Dialog dialog = ShadowDialog.getLatestDialog();
    WebView loginPage = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    // The authorize page is loaded from the API base with the client id.
    assertTrue(shadowOf(loginPage).getLastLoadedUrl().startsWith(base + "/oauth/authorize/?client_id=app1"));
    // Redirecting to the callback URL with a code lets the client take that code and exchange it
    // for the token.
    shadowOf(loginPage).getWebViewClient().shouldOverrideUrlLoading(loginPage,
        "https://callback.example/ig?code=c0de");

    waitFor(() -> shownThumbnails(activity).size() == 1);
    assertEquals(List.of(base + "/i1_th.jpg,0"), shownThumbnails(activity));
    // The connect button is hidden once the login has gone through.
    assertEquals(View.GONE, connect.getVisibility());
  }
}
