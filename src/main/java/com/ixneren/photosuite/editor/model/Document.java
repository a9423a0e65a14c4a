package com.ixneren.photosuite.editor.model;

/**
 * An edited photo as kept in its document folder: the path of the edited image, the frame drawn
 * around it, and the last mix's background placement and tool size.
 */
public class Document {
  private final String editedImagePath;
  private String frameId;
  private float backgroundX;
  private float backgroundY;
  private float backgroundScale;
  private int toolSize;

  public Document(String editedImagePath) {
    this.editedImagePath = editedImagePath;
  }

  public String getEditedImagePath() {
    return editedImagePath;
  }

  public String getFrameId() {
    return frameId;
  }

  public void setFrameId(String frameId) {
    this.frameId = frameId;
  }

  public void setBackgroundTransform(float x, float y, float scale) {
    backgroundX = x;
    backgroundY = y;
    backgroundScale = scale;
  }

  public float getBackgroundX() {
    return backgroundX;
  }

  public float getBackgroundY() {
    return backgroundY;
  }

  public float getBackgroundScale() {
    return backgroundScale;
  }

  public int getToolSize() {
    return toolSize;
  }

  public void setToolSize(int toolSize) {
    this.toolSize = toolSize;
  }
}
