package com.ixneren.common.android.undo;

/**
 * An undo step whose content is a bitmap kept in the undo bitmap cache under an id.
 */
public class ImageState implements UndoState {
  private final String bitmapId;

  public ImageState(String bitmapId) {
    this.bitmapId = bitmapId;
  }

  public String getBitmapId() {
    return bitmapId;
  }
}
