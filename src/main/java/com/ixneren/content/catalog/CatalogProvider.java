package com.ixneren.content.catalog;

import app.util.FileUtils;

import android.content.Context;

import com.ixneren.common.android.Logger2;

import java.io.IOException;

/**
 * Provides access to the {@link Catalog}, which contains lists of all available 
 * {@link ContentPack}s, as well as {@link ContentItem}s.
 *
 */
public class CatalogProvider {
  private static final String TAG = "a";
  private static final Catalog EMPTY_CATALOG = new Catalog();
  private Context context;
  private Catalog catalog;
  
  public static CatalogProvider instance;
  public static final Object LOCK = new Object();
  
  private CatalogProvider(Context context) {
    this.context = context;
  }

  public static CatalogProvider getInstance(Context context) {
    // The context from the first call is kept for the instance's lifetime; contexts passed later
    // are ignored.
    if (instance == null) {
      instance = new CatalogProvider(context);
    }
    return instance;
  }
  
  private Catalog loadCatalog() throws IOException {
    // Reads catalog.json from the app assets through a 1024-byte buffer.
    String intentJson = FileUtils.readStreamStringWithBuffer(
        context.getAssets().open("catalog.json"),
        new byte[1024]);
    catalog = Catalog.fromJson(intentJson);
    return catalog;
  }
  
  /**
   * Gets a reference to the catalog, loading it on first use.
   * @see Catalog
   */
  public Catalog getCatalog() {
    // Loading and caching happen under LOCK, so concurrent callers load the catalog once.
    synchronized (LOCK) {
      if (catalog != null) {
        return catalog;
      }
      try {
        return loadCatalog();
      } catch (IOException e) {
        Logger2.warn(TAG, "Failed reading catalog, returning empty catalog. " + e.getLocalizedMessage());
      }
      // A failed load is not cached, so the next call tries reading the asset again.
      return EMPTY_CATALOG;
    }    
  }
}
