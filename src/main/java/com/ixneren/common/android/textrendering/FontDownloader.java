package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.Collections;
import java.util.Locale;

/**
 * Requests downloadable fonts from the font provider by family, weight and style; results come
 * back to the callback on a background thread.
 */
public class FontDownloader {
  static final String PROVIDER_AUTHORITY = "com.google.android.gms.fonts";
  static final String PROVIDER_PACKAGE = "com.google.android.gms";

  private static FontDownloader instance;

  private final Handler handler;

  private FontDownloader() {
    HandlerThread thread = new HandlerThread("fonts");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static synchronized FontDownloader getInstance() {
    if (instance == null) {
      instance = new FontDownloader();
    }
    return instance;
  }

  /**
   * Asks for the family's typeface of this weight and style; the provider downloads it when it
   * is not on the device yet.
   */
  public void requestTypeface(Context context, String familyName, int weight, boolean italic,
      FontsContractCompat.FontRequestCallback callback) {
    String query = String.format(Locale.US, "name=%s&weight=%d&italic=%d", familyName, weight, italic ? 1 : 0);
    FontRequest request = new FontRequest(PROVIDER_AUTHORITY, PROVIDER_PACKAGE, query,
        Collections.<java.util.List<byte[]>>emptyList());
    FontsContractCompat.requestFont(context, request, callback, handler);
  }
}
