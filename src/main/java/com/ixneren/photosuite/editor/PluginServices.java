package com.ixneren.photosuite.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * What the editor screen offers a running tool: the image and its place on screen, the tool bars,
 * undo, help, and the screen's own services.
 */
public interface PluginServices {

  interface OnAnimationEndListener extends AnimatedItemState.OnAnimationEndListener {
  }

  // The image and its placement

  Bitmap getImageBitmap();

  /**
   * Replaces the image; a new size refits it on screen.
   */
  void setImageBitmap(Bitmap bitmap);

  float getImageScale();

  float getImageScreenCenterX();

  float getImageScreenCenterY();

  /**
   * Moves the image centre to cx, cy at the given scale over a short animation.
   */
  void animateImageTo(float cx, float cy, float scale,
      AnimatedItemState.OnAnimationEndListener listener);

  void moveImageTo(float cx, float cy, float scale);

  void zoomTo(float cx, float cy, float scale);

  /**
   * A pan by the tool has ended.
   */
  void endImageMove();

  Matrix getScreenToBitmapMapping();

  Matrix getImageOnScreenMapping();

  /**
   * The part of the screen the image covers.
   */
  void getVisibleRect(RectF out);

  // The screen

  View getView();

  void invalidate();

  void showProgress();

  void hideProgress();

  void reserveMemory(int bytes);

  void showSecondaryToolbar(View toolbar, int height);

  void hideSecondaryToolbar();

  boolean isSecondaryToolbarVisible();

  void showOverlayButtons();

  void hideOverlayButtons();

  void moveOverlayButtonsAbove(int bottomOffset);

  /**
   * Shows a short text over the image; null hides it.
   */
  void setTip(String tip);

  /**
   * An outline drawn over the image; null clears it.
   */
  void setSelectionPath(Path path);

  /**
   * A magnifier of the given size that follows the finger until it is lifted.
   */
  void openDrawingPreview(int size, float x, float y);

  void closeDrawingPreview();

  /**
   * The next tap on the image picks its colour for the tool.
   */
  void openImageColorPicker();

  void closeImageColorPicker();

  void openPopup(View content, View anchor);

  void closePopup();

  void showDialog(DialogFragment dialog);

  void startActivity(Intent intent);

  /**
   * The result goes to the running tool's onActivityResult.
   */
  void startActivityForResult(Intent intent);

  void clearSelection();

  void finishPlugin(boolean apply);

  void reportInteraction();

  // The document

  UndoManager getUndoManager();

  String getDocumentId();

  String getFrameId();

  void setFrameId(String frameId);

  void setFrameVisible(boolean visible, boolean animate);

  void setBackgroundTransform(float x, float y, float scale);

  void setToolSize(int size);

  int getBrushSize();

  void setBrushSize(int size);

  /**
   * Shows the brush size as a circle in the middle of the screen.
   */
  void setShowBrushSize(boolean show);

  // Help

  /**
   * Sets the running tool's help pages and videos (either may be null).
   */
  void setHelpVideos(int[] layoutIds, String[] videoNames);

  /**
   * Sets the tool's help and shows it.
   */
  void showHelp(int[] layoutIds, String[] videoNames);

  void showHelp();

  void hideHelp();

  /**
   * Shows the layout once for the key, the first time ever.
   */
  void showTutorialOnce(char key, int layoutId);

  void showHelpVideoOnce(char key, String videoName);
}
