package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads an installed downloadable font synchronously: asks the font provider through
 * FontDownloader and waits for its answer. Call off the main thread and off FontDownloader's.
 */
public class TypefaceLoader {
  private static final long TIMEOUT_SECONDS = 10;
  private static TypefaceLoader instance;

  public static synchronized TypefaceLoader getInstance() {
    if (instance == null) {
      instance = new TypefaceLoader();
    }
    return instance;
  }

  /**
   * The typeface, or the default typeface when the provider gives none in time.
   */
  public Typeface loadTypeface(Context context, String familyName, int weight, boolean italic) {
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicReference<Typeface> result = new AtomicReference<>();
    FontDownloader.getInstance().requestTypeface(context, familyName, weight, italic,
        new FontsContractCompat.FontRequestCallback() {
          @Override
          public void onTypefaceRetrieved(Typeface typeface) {
            result.set(typeface);
            done.countDown();
          }

          @Override
          public void onTypefaceRequestFailed(int reason) {
            done.countDown();
          }
        });
    try {
      done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return result.get() != null ? result.get() : Typeface.DEFAULT;
  }
}
