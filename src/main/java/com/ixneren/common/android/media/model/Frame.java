package com.ixneren.common.android.media.model;

/**
 * A photo frame of the editor: its icon, its overlay image, and positioning numbers (the picture
 * area left, top, right, bottom, then the face area left, right, top, bottom, as fractions of the
 * frame image).
 */
public class Frame {
  private final String id;
  private final AssetUri iconUri;
  private final AssetUri imageUri;
  private final float[] positioningInfo;

  public Frame(String id, AssetUri iconUri, AssetUri imageUri, float[] positioningInfo) {
    this.id = id;
    this.iconUri = iconUri;
    this.imageUri = imageUri;
    this.positioningInfo = positioningInfo;
  }

  public String getId() {
    return id;
  }

  public AssetUri getIconUri() {
    return iconUri;
  }

  /** The overlay image, or null for the "no frame" entry. */
  public AssetUri getImageUri() {
    return imageUri;
  }

  /** The positioning number at index, 0 when the frame has none. */
  public float getPositioningInfo(int index) {
    return positioningInfo != null && index < positioningInfo.length ? positioningInfo[index] : 0;
  }
}
