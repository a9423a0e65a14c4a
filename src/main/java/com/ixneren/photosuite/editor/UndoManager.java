package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;

import app.util.BitmapCallback;
import bitmapcache.SwapBitmapCache;

import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The editor's undo stack. Document steps are the images that applied tools left; while a tool
 * runs, its own steps go on top of an {@link InitialPluginState} and are dropped when the tool
 * ends. Undo bitmaps live in a swap cache that moves them to disk when memory runs short.
 */
public class UndoManager {

  /**
   * Pushed when a tool starts; restoring it means the tool's defaults, nothing changed.
   */
  public static class InitialPluginState implements UndoState {
  }

  /**
   * A document step: the image and the frame it had.
   */
  public static class PluginImageUndoState extends ImageState {
    private final String frameId;
    private final boolean original;

    PluginImageUndoState(String bitmapId, String frameId, boolean original) {
      super(bitmapId);
      this.frameId = frameId;
      this.original = original;
    }

    public String getFrameId() {
      return frameId;
    }

    /**
     * True for the image as it was opened.
     */
    public boolean isOriginal() {
      return original;
    }
  }

  private final List<UndoState> states = new ArrayList<UndoState>();
  private int position = -1;
  /**
   * Index of the running tool's InitialPluginState, or -1 when no tool runs.
   */
  private int sessionStart = -1;
  private final SwapBitmapCache bitmapCache;
  private final Executor executor;
  private final bitmapcache.AbstractBitmapCache.SampleSizeProvider sampleSizes;

  public UndoManager(SwapBitmapCache bitmapCache, Executor executor,
      bitmapcache.AbstractBitmapCache.SampleSizeProvider sampleSizes) {
    this.bitmapCache = bitmapCache;
    this.executor = executor;
    this.sampleSizes = sampleSizes;
  }

  /**
   * Pushes a step; steps that were undone before are dropped.
   */
  public void saveState(UndoState state) {
    dropStepsAfterPosition();
    states.add(state);
    position++;
  }

  /**
   * Replaces the last step the running tool saved; the tool's initial step is never replaced,
   * so the first call of a session pushes instead.
   */
  public void replaceLastState(UndoState state) {
    if (position < 0 || position == sessionStart) {
      saveState(state);
    } else {
      states.set(position, state);
      dropStepsAfterPosition();
    }
  }

  private void dropStepsAfterPosition() {
    states.subList(position + 1, states.size()).clear();
  }

  /**
   * Stores a copy of the image and returns the document step for it.
   */
  public UndoState createPluginImageUndoState(String frameId, Bitmap image, boolean original) {
    return new PluginImageUndoState(storeBitmap(image), frameId, original);
  }

  public String storeBitmap(Bitmap bitmap) {
    return bitmapCache.storeInMemory(bitmap.copy(Bitmap.Config.ARGB_8888, false));
  }

  public void loadBitmap(String bitmapId, BitmapCallback callback) {
    bitmapCache.load(bitmapId, executor, sampleSizes, callback);
  }

  public void ensureMemory(int bytes) {
    bitmapCache.ensureMemory(bytes);
  }

  void startPluginSession() {
    saveState(new InitialPluginState());
    sessionStart = position;
  }

  /**
   * Drops the tool's steps; the applied step, when there is one, takes their place.
   */
  void endPluginSession(UndoState applied) {
    if (sessionStart >= 0) {
      position = sessionStart - 1;
      sessionStart = -1;
    }
    if (applied != null) {
      saveState(applied);
    } else {
      dropStepsAfterPosition();
    }
  }

  public boolean canUndo() {
    return position > (sessionStart >= 0 ? sessionStart : 0);
  }

  public boolean canRedo() {
    return position < states.size() - 1;
  }

  public UndoState undo() {
    return states.get(--position);
  }

  public UndoState redo() {
    return states.get(++position);
  }

  public UndoState getCurrentState() {
    return position >= 0 ? states.get(position) : null;
  }
}
