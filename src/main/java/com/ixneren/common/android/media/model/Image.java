/*
 * Holds the editable state of one slide image as plain fields, changed through setters that do no
 * range checks. Drawing code can read getEffectivePath, which prefers the filtered copy, so
 * setting or clearing filteredPath switches the file shown without losing the original path. The
 * border colour and width are boxed so that null means unset, which is why each has a has* check
 * to call before its getter. equals compares nearly every field, the crop by its text, while
 * hashCode uses only a subset of those fields, so equal images still hash alike.
 */
package com.ixneren.common.android.media.model;

import java.util.Objects;

/**
 * One image of a slide: the background or a top image (sticker, text, video, ...), with its
 * placement as ratios of the slide (centre, width), rotation, mirroring, crop, filter, border,
 * and the video settings of a video image. Saved with the slideshow as JSON (Gson).
 */
public class Image {
  /** 0 image, 1 sticker, 2 text, 3 video, 4 overlay. */
  private int type;
  /**
   * File path of the original image, left unchanged when a filtered copy is recorded in
   * filteredPath.
   */
  private String path;
  private String contentItemId;
  /**
   * Centre and width as fractions of the slide; for example, centerXRatio 0.5 puts the image's
   * centre at the slide's horizontal middle.
   */
  private float centerXRatio;
  private float centerYRatio;
  private float widthRatio;
  private boolean widthRatioManual;
  private boolean mirrored;
  private float rotate;
  private float naturalRotate;
  /** Draw order among the top images. */
  private int layer;
  /** JSON of the TextSpec of a text image. */
  private String extraProperties;
  /**
   * filterId names the applied filter; filteredPath is the filtered copy that getEffectivePath
   * returns, null when there is none.
   */
  private String filterId;
  private String filteredPath;
  private Crop crop;
  /**
   * Boxed so null means no border colour or width was set; the setters take primitives, so once
   * set a value cannot be cleared back to null through them.
   */
  private Integer borderColor;
  private Float borderWidthRatio;
  private ImageAreaOfInterest2 prominentFace;
  private int videoOffsetMs;
  /**
   * Video settings start at normal speed and full volume (factor 1) with offset 0.
   */
  private float videoSpeedFactor = 1f;
  private float videoVolume = 1f;

  public Image(int type, String path, String contentItemId, float centerXRatio, float centerYRatio,
      float widthRatio, boolean mirrored, float rotate, int layer) {
    this.type = type;
    this.path = path;
    this.contentItemId = contentItemId;
    this.centerXRatio = centerXRatio;
    this.centerYRatio = centerYRatio;
    this.widthRatio = widthRatio;
    this.mirrored = mirrored;
    this.rotate = rotate;
    this.layer = layer;
  }

  public int getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * The filtered copy when a filter was applied, else the original path.
   */
  public String getEffectivePath() {
    // With path a.jpg and filteredPath a_f.jpg this returns a_f.jpg; after setFilteredPath(null)
    // it returns a.jpg again.
    return filteredPath != null ? filteredPath : path;
  }

  public String getContentItemId() {
    return contentItemId;
  }

  public float getCenterXRatio() {
    return centerXRatio;
  }

  public void setCenterXRatio(float centerXRatio) {
    this.centerXRatio = centerXRatio;
  }

  public float getCenterYRatio() {
    return centerYRatio;
  }

  public void setCenterYRatio(float centerYRatio) {
    this.centerYRatio = centerYRatio;
  }

  public float getWidthRatio() {
    return widthRatio;
  }

  /**
   * manual tells whether the user sized the image by hand.
   */
  public void setWidthRatio(float widthRatio, boolean manual) {
    this.widthRatio = widthRatio;
    this.widthRatioManual = manual;
  }

  public boolean isWidthRatioManual() {
    return widthRatioManual;
  }

  public boolean isMirrored() {
    return mirrored;
  }

  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  public float getRotate() {
    return rotate;
  }

  public void setRotate(float rotate) {
    this.rotate = rotate;
  }

  /**
   * manual tells whether the user rotated the image by hand; the rotation is stored either way.
   */
  public void setRotate(float rotate, boolean manual) {
    setRotate(rotate);
  }

  /**
   * The rotation the image file itself needs (EXIF), in degrees.
   */
  public float getNaturalRotate() {
    return naturalRotate;
  }

  public void setNaturalRotate(float naturalRotate) {
    this.naturalRotate = naturalRotate;
  }

  public int getLayer() {
    return layer;
  }

  public String getExtraProperties() {
    return extraProperties;
  }

  public void setExtraProperties(String extraProperties) {
    this.extraProperties = extraProperties;
  }

  public String getFilterId() {
    return filterId;
  }

  public void setFilterId(String filterId) {
    this.filterId = filterId;
  }

  public String getFilteredPath() {
    return filteredPath;
  }

  public void setFilteredPath(String filteredPath) {
    this.filteredPath = filteredPath;
  }

  public boolean hasCrop() {
    return crop != null;
  }

  public Crop getCrop() {
    return crop;
  }

  public void setCrop(Crop crop) {
    this.crop = crop;
  }

  public boolean hasBorderColor() {
    return borderColor != null;
  }

  public int getBorderColor() {
    // Call only after hasBorderColor returns true; unboxing a null colour throws
    // NullPointerException.
    return borderColor;
  }

  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
  }

  public boolean hasBorderWidthRatio() {
    return borderWidthRatio != null;
  }

  public float getBorderWidthRatio() {
    // Call only after hasBorderWidthRatio returns true, for the same unboxing reason.
    return borderWidthRatio;
  }

  public void setBorderWidthRatio(float borderWidthRatio) {
    this.borderWidthRatio = borderWidthRatio;
  }

  public void setProminentFace(ImageAreaOfInterest2 prominentFace) {
    this.prominentFace = prominentFace;
  }

  public int getVideoOffsetMs() {
    return videoOffsetMs;
  }

  public void setVideoOffsetMs(int videoOffsetMs) {
    this.videoOffsetMs = videoOffsetMs;
  }

  public float getVideoSpeedFactor() {
    return videoSpeedFactor;
  }

  public void setVideoSpeedFactor(float videoSpeedFactor) {
    this.videoSpeedFactor = videoSpeedFactor;
  }

  public float getVideoVolume() {
    return videoVolume;
  }

  public void setVideoVolume(float videoVolume) {
    this.videoVolume = videoVolume;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Image)) {
      return false;
    }
    Image other = (Image) o;
    // Floats go through Float.compare, so NaN equals NaN and 0.0 differs from -0.0. Crops are
    // compared by their toString text, which rounds centre and scale to four decimals and rotation
    // to two, so crops differing only below that count as equal; a missing crop becomes the text
    // null on both sides. prominentFace is not compared.
    return type == other.type && Float.compare(centerXRatio, other.centerXRatio) == 0
        && Float.compare(centerYRatio, other.centerYRatio) == 0
        && Float.compare(widthRatio, other.widthRatio) == 0
        && widthRatioManual == other.widthRatioManual && mirrored == other.mirrored
        && Float.compare(rotate, other.rotate) == 0
        && Float.compare(naturalRotate, other.naturalRotate) == 0 && layer == other.layer
        && videoOffsetMs == other.videoOffsetMs
        && Float.compare(videoSpeedFactor, other.videoSpeedFactor) == 0
        && Float.compare(videoVolume, other.videoVolume) == 0
        && Objects.equals(path, other.path) && Objects.equals(contentItemId, other.contentItemId)
        && Objects.equals(extraProperties, other.extraProperties)
        && Objects.equals(filterId, other.filterId) && Objects.equals(filteredPath, other.filteredPath)
        && Objects.equals(String.valueOf(crop), String.valueOf(other.crop))
        && Objects.equals(borderColor, other.borderColor)
        && Objects.equals(borderWidthRatio, other.borderWidthRatio);
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals also compares, so equal images always share a hash;
    // Objects.hash boxes the floats, and Float.equals agrees with Float.compare.
    return Objects.hash(type, path, centerXRatio, centerYRatio, widthRatio, rotate, layer);
  }
}
