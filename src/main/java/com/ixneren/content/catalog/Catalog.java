package com.ixneren.content.catalog;

import app.util.Stopwatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixneren.common.android.ReporterHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A class representing the catalog of content. 
 *
 */
public class Catalog {
  private final static String TAG = Catalog.class.getSimpleName();
  private List<ContentPack> contentPacks = new LinkedList<ContentPack>();
  
  Catalog() {
  }
  
  /**
   * The argument is parsed as JSON text, not opened as a file. Any failure, including Gson errors,
   * is rethrown as an IOException. Debug packs are dropped before the catalog is returned.
   */
  public static Catalog fromJson(String filename) throws IOException {
    try {
      Gson gson = new Gson();
      Stopwatch stopwatch = Stopwatch.start("loadCatalog");
      Catalog catalog = gson.fromJson(filename, Catalog.class);
      // Only stops the timer; the resulting string is discarded.
      stopwatch.stop().toString();
      catalog.removeDebugPacks();
      return catalog;
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }
  
  /**
   * Removes packs that are only used during debug. 
   */
  private void removeDebugPacks() {
    // Guards against the list being set to null by the JSON.
    if (contentPacks != null) {
      // Walks backwards so removing by index never shifts a pack that has not been checked yet.
      for (int i = contentPacks.size() - 1; i >= 0; i--) {
        if (contentPacks.get(i).getId().startsWith("debug_")) {
          contentPacks.remove(i);
        }
      }
    }
  }
  
  /**
   * Adds the content pack to the end of the catalog.
   *  
   * @param isAddToStart currently ignored
   */
  void add(ContentPack contentPack, boolean isAddToStart) {
    contentPacks.add(contentPack);
  }
  
  void addAll(List<ContentPack> contentPacks) {
    this.contentPacks.addAll(contentPacks);
  }
  
  /**
   * Return true if the catalog contains a content pack with the specified id.
   * @param contentPackId id of content pack to check
   * @return true is a pack with the specified id exists in the catalog, false otherwise.
   */
  public boolean contains(String contentPackId) {
    for (ContentPack contentPack: contentPacks) {
      if (contentPack.getId().equals(contentPackId)) {
        return true;
      }
    }
    return false;
  }
  
  public List<ContentPack> getAllContentPacks() {
    // A read-only view; packs added later through add or addAll still show up in it.
    return Collections.unmodifiableList(contentPacks);
  }
  
  /**
   * Returns the {@link ContentItem} with the given id, or null if not found.
   */
  public ContentItem getContentItemById(String contentItemId) {
    // Linear scan over every pack; if item ids repeat, the first match in pack order wins.
    for (ContentPack contentPack: contentPacks) {
      List<ContentItem> items = contentPack.getItems();
      if (items == null) {
        continue;
      }
      for (ContentItem contentItem: items) {
        if (contentItem.getId().equals(contentItemId)) {
          return contentItem;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the {@link ContentPack} with the given id, or null if not found.
   */
  public ContentPack getPackById(String packId) {
    for (ContentPack contentPack: contentPacks) {
      if (contentPack.getId().equals(packId)) {
        return contentPack;
      }
    }
    
    // A miss is reported with the pack count before null is returned.
    ReporterHolder.getReporter().logMessage("Couldn't find ["+packId+"] in Catalog." +
    		" Number of pack: " + contentPacks.size());
    
    return null;
  }
  
  String toJson(boolean isPrettyPrint) {
    GsonBuilder builder = new GsonBuilder();
    if (isPrettyPrint) {
      builder.setPrettyPrinting();
    }
    Gson gson = builder.create();
    // Writes every field of the catalog, including all packs and their items.
    return gson.toJson(this);
  }
  
  @Override
  public String toString() {
    return String.format("Catalog [contentPacks=%s]", contentPacks);
  }
}
