package com.ixneren.common.android.media.model;

import android.content.Context;

/**
 * Where a content asset lives: an app resource ("res://name", found by name among the drawables
 * and raw resources) or an external file ("ext://name", under the app's packs folders). A string
 * without one of these prefixes is an external file name. toString gives the form fromString
 * reads.
 */
public class AssetUri {
  private static final String RESOURCE_PREFIX = "res://";
  private static final String EXTERNAL_PREFIX = "ext://";

  private String uri;

  private AssetUri(String uri) {
    this.uri = uri;
  }

  public static AssetUri fromString(String uri) {
    if (uri.startsWith(RESOURCE_PREFIX) || uri.startsWith(EXTERNAL_PREFIX)) {
      return new AssetUri(uri);
    }
    return fromExternal(uri);
  }

  public static AssetUri fromExternal(String fileName) {
    return new AssetUri(EXTERNAL_PREFIX + fileName);
  }

  public static AssetUri fromDrawable(String name) {
    return new AssetUri(RESOURCE_PREFIX + name);
  }

  public boolean isExternal() {
    return uri.startsWith(EXTERNAL_PREFIX);
  }

  public boolean isFromResources() {
    return uri.startsWith(RESOURCE_PREFIX);
  }

  /**
   * The resource or file name, without the prefix.
   */
  public String getName() {
    return uri.substring(uri.indexOf("://") + 3);
  }

  /**
   * The id of the drawable, or else raw resource, of this name (an extension is ignored); 0 when
   * there is none.
   */
  public int getResourceId(Context context) {
    String name = getName();
    int dot = name.lastIndexOf('.');
    if (dot > 0) {
      name = name.substring(0, dot);
    }
    String pkg = context.getPackageName();
    int id = context.getResources().getIdentifier(name, "drawable", pkg);
    return id != 0 ? id : context.getResources().getIdentifier(name, "raw", pkg);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AssetUri && uri.equals(((AssetUri) o).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri;
  }
}
