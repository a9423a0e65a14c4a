package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapCallback;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.PluginServices;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the editor's tools. The editor screen creates a tool once, attaches it, calls onCreate
 * and createToolbar, and then runs it as often as the user picks it: onStart, touches and drawing,
 * then applyChanges and getAppliedUndoState, or nothing on cancel, and onStop.
 */
public abstract class EditorPlugin {

  /**
   * Which touches the tool gets: none (the screen does not pan or zoom either), all of them, or
   * one-finger gestures, while pinches pan and zoom the image.
   */
  public enum TouchCaptureMode {
    BLOCK, ALL, SINGLE_FINGER
  }

  /**
   * Writes a tool's debug notes to the log.
   */
  protected static class DebugLog {
    private final String tag;

    DebugLog(String tag) {
      this.tag = tag;
    }

    public void log(String message) {
      Logger2.debug(tag, message);
    }
  }

  protected PluginServices pluginServices;
  protected UndoManager undoManager;
  protected final DebugLog debugLog = new DebugLog(getClass().getSimpleName());

  private Context context;
  private boolean started;
  private boolean changed;
  private boolean drawImageBelow = true;
  private boolean hideFrameOnStart = true;
  private TouchCaptureMode touchCaptureMode = TouchCaptureMode.SINGLE_FINGER;
  private final List<Handle> handles = new ArrayList<Handle>();
  private Handle touchedHandle;

  // Called by the editor screen

  public void attach(Context context, PluginServices pluginServices) {
    this.context = context;
    this.pluginServices = pluginServices;
    this.undoManager = pluginServices.getUndoManager();
  }

  public void detach() {
    pluginServices = null;
  }

  /**
   * Draws the tool and then its handles.
   */
  public void draw(Canvas canvas) {
    onDraw(canvas);
    for (Handle handle : handles) {
      handle.draw(canvas);
    }
  }

  /**
   * Handles get a touch before the tool; one that takes the down keeps the gesture.
   */
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      touchedHandle = null;
      for (Handle handle : handles) {
        if (handle.onTouch(event)) {
          touchedHandle = handle;
          return true;
        }
      }
    } else if (touchedHandle != null) {
      touchedHandle.onTouch(event);
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        touchedHandle = null;
      }
      return true;
    }
    return onTouchEvent(event);
  }

  public boolean isDrawImageBelow() {
    return drawImageBelow;
  }

  public boolean isHideFrameOnStart() {
    return hideFrameOnStart;
  }

  // For the tools

  public Context getContext() {
    return context;
  }

  public LayoutInflater getLayoutInflater() {
    return LayoutInflater.from(context);
  }

  public String getString(int resId) {
    return context.getString(resId);
  }

  /**
   * Null once the tool is detached, which tasks that finish late check.
   */
  public PluginServices getPluginServices() {
    return pluginServices;
  }

  public UndoManager getUndoStack() {
    return undoManager;
  }

  public void invalidate() {
    if (pluginServices != null) {
      pluginServices.invalidate();
    }
  }

  public boolean isStarted() {
    return started;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  /**
   * Whether applying would change the image.
   */
  public boolean hasChanges() {
    return changed;
  }

  public Bitmap getImageBitmap() {
    return pluginServices.getImageBitmap();
  }

  public void setImageBitmap(Bitmap bitmap) {
    pluginServices.setImageBitmap(bitmap);
  }

  public Bitmap createImageSizeBitmap() {
    return Bitmap.createBitmap(getImageWidth(), getImageHeight(), Bitmap.Config.ARGB_8888);
  }

  public int getImageWidth() {
    return getImageBitmap().getWidth();
  }

  public int getImageHeight() {
    return getImageBitmap().getHeight();
  }

  public float getImageScale() {
    return pluginServices.getImageScale();
  }

  public float getImageScreenCenterX() {
    return pluginServices.getImageScreenCenterX();
  }

  public float getImageScreenCenterY() {
    return pluginServices.getImageScreenCenterY();
  }

  public float getImageScreenWidth() {
    return getImageWidth() * getImageScale();
  }

  public float getImageScreenHeight() {
    return getImageHeight() * getImageScale();
  }

  public float getImageScreenLeft() {
    return getImageScreenCenterX() - getImageScreenWidth() / 2;
  }

  public float getImageScreenTop() {
    return getImageScreenCenterY() - getImageScreenHeight() / 2;
  }

  public float getImageScreenRight() {
    return getImageScreenCenterX() + getImageScreenWidth() / 2;
  }

  public float getImageScreenBottom() {
    return getImageScreenCenterY() + getImageScreenHeight() / 2;
  }

  public int getScreenWidth() {
    return pluginServices.getView().getWidth();
  }

  public int getScreenHeight() {
    return pluginServices.getView().getHeight();
  }

  /**
   * The scale that fits the whole image on screen, keeping the margin on every side.
   */
  public float computeScaleFit(int marginDp) {
    float margin = DensityUtils.dpToPx(context, marginDp);
    return Math.min((getScreenWidth() - 2 * margin) / getImageWidth(),
        (getScreenHeight() - 2 * margin) / getImageHeight());
  }

  /**
   * Sets out to the image's bitmap-to-screen mapping.
   */
  public void setImageToScreenMatrix(Matrix out) {
    out.set(pluginServices.getImageOnScreenMapping());
  }

  /**
   * Whether the screen draws the image under the tool's drawing.
   */
  public void setDrawImageBelow(boolean drawImageBelow) {
    this.drawImageBelow = drawImageBelow;
  }

  public void setHideFrameOnStart(boolean hideFrameOnStart) {
    this.hideFrameOnStart = hideFrameOnStart;
  }

  public void setTouchCaptureMode(TouchCaptureMode touchCaptureMode) {
    this.touchCaptureMode = touchCaptureMode;
  }

  public TouchCaptureMode getTouchCaptureMode() {
    return touchCaptureMode;
  }

  public Handle createHandle() {
    return createHandle(Handle.HandleSize.NORMAL);
  }

  public Handle createHandle(Handle.HandleSize size) {
    return addHandle(new Handle(context, size, this, 0, 0));
  }

  public Handle createHandle(int x, int y) {
    return addHandle(new Handle(context, Handle.HandleSize.NORMAL, this, x, y));
  }

  private Handle addHandle(Handle handle) {
    handles.add(handle);
    return handle;
  }

  /**
   * Keeps a copy of the bitmap as an undo step of this tool.
   */
  public void saveUndoState(Bitmap bitmap) {
    ImageState state = new ImageState(undoManager.storeBitmap(bitmap));
    undoManager.saveState(getSavedImageState(state));
  }

  public void getBitmapFromCache(String bitmapId, BitmapCallback callback) {
    undoManager.loadBitmap(bitmapId, callback);
  }

  public void showSecondaryToolbar(View toolbar, int height) {
    pluginServices.showSecondaryToolbar(toolbar, height);
  }

  public void hideSecondaryToolbar() {
    pluginServices.hideSecondaryToolbar();
  }

  public boolean isSecondaryToolbarVisible() {
    return pluginServices.isSecondaryToolbarVisible();
  }

  public void showOverlayButtons() {
    pluginServices.showOverlayButtons();
  }

  public void hideOverlayButtons() {
    pluginServices.hideOverlayButtons();
  }

  public void moveOverlayButtonsAbove(int bottomOffset) {
    pluginServices.moveOverlayButtonsAbove(bottomOffset);
  }

  public void setTip(String tip) {
    pluginServices.setTip(tip);
  }

  public void setSeekBarTip(ToolSeekBar seekBar, String tip) {
    setTip(tip);
  }

  public String formatPercent(int percent) {
    return percent + "%";
  }

  public void setSelectionPath(Path path) {
    pluginServices.setSelectionPath(path);
  }

  public void setSelectionRect(SelectionRect rect) {
    setSelectionPath(rect.getPath());
  }

  public void openDrawingPreview(int size, float x, float y) {
    pluginServices.openDrawingPreview(size, x, y);
  }

  public void closeDrawingPreview() {
    pluginServices.closeDrawingPreview();
  }

  public void openImageColorPicker() {
    pluginServices.openImageColorPicker();
  }

  public void closeImageColorPicker() {
    pluginServices.closeImageColorPicker();
  }

  public void openPopup(View content, View anchor) {
    pluginServices.openPopup(content, anchor);
  }

  // Called by the editor screen, overridden by the tools

  /**
   * Bakes the tool's work into the image.
   */
  public abstract void applyChanges();

  public abstract View createToolbar();

  public void onCreate() {
  }

  public void onStart() {
    started = true;
    changed = false;
  }

  public void onStop() {
    started = false;
  }

  public void onDestroy() {
    handles.clear();
  }

  public void onDraw(Canvas canvas) {
  }

  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

  /**
   * The screen's size changed while the tool runs.
   */
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
  }

  /**
   * Undo or redo reached this step of the tool (an {@link UndoManager.InitialPluginState} at the
   * start).
   */
  public void onRestoreUndoState(UndoState undoState) {
  }

  /**
   * The document's undo step after applyChanges.
   */
  public UndoState getAppliedUndoState() {
    return pluginServices.getUndoManager().createPluginImageUndoState(pluginServices.getFrameId(),
        getImageBitmap(), false);
  }

  /**
   * Lets a tool add to the step that saveUndoState records.
   */
  public ImageState getSavedImageState(ImageState state) {
    return state;
  }

  /**
   * Fills the magnifier, centred on the bitmap point x, y.
   */
  public void drawPreviewBitmap(float x, float y, Canvas canvas) {
  }

  /**
   * Draws the "before" view itself and returns true, or returns false to have the image drawn.
   */
  public boolean drawBeforeImage(Canvas canvas) {
    return false;
  }

  public boolean showBeforeImageButton() {
    return true;
  }

  public boolean shouldRestoreImagePositionOnExit() {
    return false;
  }

  /**
   * Returns true when the tool used the back press itself; otherwise the tool is cancelled.
   */
  public boolean handleBackPress() {
    return false;
  }

  public void onActivityResult(int resultCode, Intent data) {
  }

  public void onImageColorSelected(int color, boolean fromKeypress) {
  }

  /**
   * The image was panned or zoomed by the screen.
   */
  public void onImageMatrixChanged() {
  }

  public void onPopupClosed() {
  }

  public void onHandleDown(Handle handle) {
  }

  public void onHandleMove(Handle handle, float startX, float startY, float x, float y) {
  }

  public void onHandleUp(Handle handle) {
  }
}
