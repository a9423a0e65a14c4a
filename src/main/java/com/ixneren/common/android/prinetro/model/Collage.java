package com.ixneren.common.android.prinetro.model;

import com.ixneren.common.android.media.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage document: a layout, a background, the images in the layout's holes (in hole order)
 * and images floating on top.
 */
public class Collage {
  private final String layoutId;
  private Background background;
  private float areaShrinkFactor = 1;
  private float marginFactor;
  private float roundCornerFactor;
  private final List<Image> holeImages = new ArrayList<>();
  private final List<Image> floatingImages = new ArrayList<>();

  public Collage(String layoutId) {
    this.layoutId = layoutId;
  }

  public String getLayoutId() {
    return layoutId;
  }

  public Background getBackground() {
    return background;
  }

  public void setBackground(Background background) {
    this.background = background;
  }

  /**
   * Each hole is shrunk by this factor about its centre; 1 keeps it whole.
   */
  public float getAreaShrinkFactor() {
    return areaShrinkFactor;
  }

  public void setAreaShrinkFactor(float areaShrinkFactor) {
    this.areaShrinkFactor = areaShrinkFactor;
  }

  public float getMarginFactor() {
    return marginFactor;
  }

  public void setMarginFactor(float marginFactor) {
    this.marginFactor = marginFactor;
  }

  public float getRoundCornerFactor() {
    return roundCornerFactor;
  }

  public void setRoundCornerFactor(float roundCornerFactor) {
    this.roundCornerFactor = roundCornerFactor;
  }

  public void addImageInHole(Image image) {
    holeImages.add(image);
  }

  public List<Image> getHoleImages() {
    return holeImages;
  }

  public void addFloatingImage(Image image) {
    floatingImages.add(image);
  }

  public List<Image> getFloatingImages() {
    return floatingImages;
  }
}
