/*
 * Opens URL connections wrapped by Firebase Performance instrumentation, either to read a
 * resource's Last-Modified time or to fetch its body as a string. Both paths add an optional
 * referer header and disconnect HTTP connections in a finally block.
 */
package app.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public abstract class NetworkUtils {
  public static long getLastModified(String requestUrl, String referrer) throws IOException {
    URLConnection urlConn = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(requestUrl).openConnection());

    // A connection that is not HTTP raises ClassCastException here.
    HttpURLConnection httpConn = (HttpURLConnection) urlConn;
    try {
      if (referrer != null) {
        httpConn.addRequestProperty("referer", referrer);
      }
      // getLastModified connects and reads the Last-Modified header, so the referer has to be
      // added before this call.
      long lastModified = httpConn.getLastModified();
      // 0 means unknown, treat it as newest possible
      return lastModified == 0 ? Long.MAX_VALUE : lastModified;
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }
    }
  }

  /**
   * Fetch content of an url in a string.
   */
  public static String fetchContent(String requestUrl, String referrer, int readTimeout, int connectTimeout,
                                    byte[] buffer) throws IOException {
    return fetchContent(requestUrl, null, referrer, readTimeout, connectTimeout, buffer);
  }

  public static String fetchContent(String requestUrl, Map<String, String> headers, String referrer, int readTimeout,
                                    int connectTimeout, byte[] buffer)
      throws IOException {
    URLConnection urlConn = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(requestUrl).openConnection());
    try {
      // Request properties must all be set before getInputStream connects, because URLConnection
      // refuses changes once connected. Caller headers go in first, and the referer is added
      // alongside them.
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          urlConn.setRequestProperty(header.getKey(), header.getValue());
        }
      }

      // Both timeouts are in milliseconds, and zero means wait without limit.
      urlConn.setReadTimeout(readTimeout);
      urlConn.setConnectTimeout(connectTimeout);
      if (referrer != null) {
        urlConn.addRequestProperty("referer", referrer);
      }
      return FileUtils.readStreamStringWithBuffer(urlConn.getInputStream(), buffer);
    } finally {
      if (urlConn != null && (urlConn instanceof HttpURLConnection)) {
        ((HttpURLConnection) urlConn).disconnect();
      }
    }
  }
}
