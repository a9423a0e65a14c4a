/*
 * Static network helpers that download a URL to a file, read a URL into a string, and check
 * whether the device reports a connected active network. Both fetches wrap their connection in
 * Firebase Performance instrumentation before reading.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.util.FileUtils;

public abstract class HttpUtils {
	public static void downloadFile(String urlStr, String destinationPath) throws IOException {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());

			// getInputStream performs the request, so a connection failure or HTTP error status
			// surfaces here as an IOException and skips the copy. The finally block still
			// disconnects.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			FileUtils.copyStreamToFileObject(in, new File(destinationPath));
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {		
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, so the null check
	    // comes first.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Fetches a small-sized string from the given URL
	 * @param path URL to fetch
	 * @param buffer use a byte array for the buffer (reusable between calls)
	 * @return the response body as a string
	 */
	public static String fetchString(String path, byte[] buffer) throws IOException {
		BufferedInputStream in = null;
		try {
			URL url = new URL(path);
			URLConnection urlConnection = (URLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
			in = new BufferedInputStream(urlConnection.getInputStream());
			// The caller's buffer is passed through as it is. The stream is closed in finally
			// whether reading succeeds or throws.
			return FileUtils.readStreamStringWithBuffer(in, buffer);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	
}
