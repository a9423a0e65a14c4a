/*
 * Runs image searches through a WebView page that builds the request and parses the reply, while
 * the HTTP fetch itself happens in native code. The constructor enables JavaScript, registers this
 * object as "android" and loads the search page; WebClient tracks whether that page has finished
 * loading. search injects a getUrl call into the page, and the page calls back setSearchUrl with
 * the URL and headers. That callback starts a SearchFetchTask on the main thread, and the task's
 * body is exposed through getResponseData before the page's parseResponse is invoked. The page
 * then returns newline-separated page and thumbnail pairs to setImages, which builds SearchResults
 * for the listener; fetch failures call onSearchFailed instead.
 */
package com.ixneren.common.android.net;

import app.util.IoUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.android.ReporterHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A wrapper class to consume image search results from a remote server
 */
public class ImageSearchController {
	/**
	 * The constant name, such as "Clipart", is passed to the page as the category string.
	 */
	public enum SearchCategory {
		Any, Clipart, Photo
	};

	/**
	 * Callbacks returned from controller
	 */
	public interface SearchListener {
		public void onImagesLoaded(SearchResults results);

		public void onSearchFailed();
	}

	private WebView webView;

	private SearchListener listener;
	/**
	 * True only between onPageFinished and the next onPageStarted; searches are refused otherwise.
	 */
	private boolean pageLoaded = false;
	/**
	 * Replaced on the main thread in setSearchUrl and cleared in deliverResult only if it still
	 * refers to the finishing task.
	 */
	private SearchFetchTask currentTask = null;
	private String responseData;
	/**
	 * Counts non-200 responses over the controller's life; only the fifth and later ones are
	 * reported.
	 */
	private int errorCount = 0;

	public ImageSearchController(WebView webView) {
		super();

		this.webView = webView;
		configureWebView();
	}

	private static String extractHost(String url) {
		String host = "";
		int secondSlash = url.indexOf("//");
		if (secondSlash >= 0) {
			int nextSlash = url.indexOf("/", secondSlash + 2);
			if (nextSlash >= 0) {
				host = url.substring(secondSlash + 2, nextSlash);
			} else {
				host = url.substring(secondSlash + 2);
			}
		}

		return host;
	}

	/**
	 * The clients and interface are set before loading, so the first page load is already tracked
	 * and can call back.
	 */
	private void configureWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.setWebChromeClient(new SilentChromeClient());

		webView.addJavascriptInterface(this, "android");
		loadSearchPage();
	}

	private void loadSearchPage() {
		webView.loadUrl("https://image-search.example/current_v2.html");
	}

	@JavascriptInterface
	public String getResponseData() {
		return responseData;
	}

	public void cancelSearch() {
		if (currentTask != null) {
			currentTask.requestCancel();
			currentTask = null;
		}
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public boolean search(String q) {
		return searchCategory(q, SearchCategory.Any);
	}

	public boolean searchCategory(String q, SearchCategory category) {
	  // When the page is not ready, it is reloaded and false tells the caller to retry later.
	  if (pageLoaded) {
  		// Uri.encode percent-encodes quotes and spaces, so " red cat" becomes "red%20cat" and
  		// cannot break out of the JavaScript string literal.
  		String encodedQuery = Uri.encode(q.trim());
  
  		webView.loadUrl("javascript:getUrl(\"" + encodedQuery + "\",\""
  				+ category.toString() + "\")");
  		return true;
	  } else {
	    loadSearchPage();
	    return false;
	  }
	}

	@JavascriptInterface
	public void setImages(String imageList) {
		SearchResults result = new SearchResults();

		if (imageList != null) {
			String[] urls = imageList.split("\n");

			// Lines alternate page URL then thumbnail URL. With 5 lines, pairs (0,1) and (2,3) are
			// used and the unpaired last line is dropped.
			for (int i = 0; i < urls.length - 1; i = i + 2) {
				String pageUrl = urls[i];
				String thumbUrl = urls[i + 1];
				result.add(thumbUrl, pageUrl, extractHost(pageUrl));
			}
		}

		// A null list still delivers an empty result.
		if (listener != null) {
			listener.onImagesLoaded(result);
		}
	}

	@JavascriptInterface
	public void setSearchUrl(String searchUrl) {
		// The first line is the URL to fetch, and the remaining lines are header name and value
		// pairs. Empty input starts nothing and calls no listener.
		if (searchUrl != null && searchUrl.length() != 0) {
			final String[] urls = searchUrl.split("\n");

			// JavaScript interface calls arrive off the main thread, so work is posted to it,
			// where AsyncTask must be started and currentTask is also changed by deliverResult.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					cancelSearch();
					currentTask = new SearchFetchTask();
					// The thread pool lets a new fetch start while a cancelled one is still
					// finishing, instead of queuing behind it on the default serial executor.
					currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
				}
			});
		}
	}

	/**
	 * Cancellation uses its own flag rather than AsyncTask.cancel, so onPostExecute still runs and
	 * deliverResult decides whether to report.
	 */
	private class SearchFetchTask extends AsyncTask<String, Void, Void> {

		/**
		 * Volatile because the main thread sets it while the background thread polls it.
		 */
		private volatile boolean cancelled = false;
		private String responseBody = null;
		private int statusCode;

		private void requestCancel() {
			cancelled = true;
		}

		/**
		 * params[0] is the URL and the rest are header pairs; an odd trailing element is ignored,
		 * e.g. [url, "Accept", "x", "Foo"] sets only Accept.
		 */
		protected Void fetchUrl(String... params) {
			int i = 1;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

				for (; i < params.length - 1; i = i + 2) {
					connection.setRequestProperty(params[i], params[i + 1]);
				}

				if (cancelled) {
					return null;
				}

				// This call sends the request, so the cancel check above skips any network round
				// trip.
				statusCode = connection.getResponseCode();

				if (statusCode != 200) {
					errorCount++;
					if (errorCount > 4) {
						ReporterHolder.getReporter().reportException(new IllegalStateException("Unexpected image search status code " + statusCode
								+ "(" + errorCount + ") " + params[0]));
					}
					connection.disconnect();
					return null;
				}

				InputStream in = new BufferedInputStream(
						connection.getInputStream());

				if (cancelled) {
					IoUtils.closeQuietly(in);
					connection.disconnect();
					return null;
				}

				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						in));
				String line;

				try {
					while ((line = rd.readLine()) != null) {
						if (cancelled) {
							return null;
						}

						// Joins lines with '\n', which drops the final terminator and turns "\r\n"
						// endings into "\n".
						if (stringBuilder.length() > 0) {
							stringBuilder.append('\n');
						}
						stringBuilder.append(line);
					}
				} catch (IOException e) {
					Log.e("ImageSearchController", "error: ", e);
					// -1 is the failure marker that deliverResult checks.
					statusCode = -1;
					return null;
				} finally {
					IoUtils.closeQuietly(in);

					connection.disconnect();
				}

				responseBody = stringBuilder.toString();
			} catch (Exception e) {
				// Catches everything else, such as a malformed URL or a connection failure, and
				// marks it as a failure.
				statusCode = -1;
				IoUtils.closeQuietly(null);
				if (connection != null) {
					connection.disconnect();
				}
				return null;
			}

			return null;
		}

		protected void deliverResult(Void result) {
			// A task that was replaced by a newer one must not clear the newer reference.
			if (currentTask == this) {
				currentTask = null;
			}

			// Cancelled tasks deliver nothing to either the listener or the page.
			if (!cancelled) {
				if (statusCode == -1) {
					if (listener != null) {
						listener.onSearchFailed();
					}
				} else {
					ImageSearchController.this.responseData = responseBody;
					ImageSearchController.this.webView
							.loadUrl("javascript:parseResponse()");
				}
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchUrl(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Web client for the search view
	 */
	class WebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Set only on finish, so search refuses queries while the page is still loading.
			ImageSearchController.this.pageLoaded = true;
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ImageSearchController.this.pageLoaded = false;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Silence all JS messages
	 */
	private class SilentChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Returning true marks each console message as handled.
			return true;
		}
	}

}
