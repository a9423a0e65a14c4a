/*
 * Stretches or squeezes the image horizontally and vertically by up to 12.5% each way, using two
 * tabs that share one seek bar. DietState keeps the selected tab and a 0–100 progress value per
 * axis, with 50 meaning no change. Seek bar moves update the state and redraw a preview. Releasing
 * the bar saves a copy as an undo state, and onRestoreUndoState feeds saved states back through
 * setState. onDraw draws the stretched preview only after the entry animation, and applyChanges
 * bakes the same scaling into a new bitmap.
 */
package com.ixneren.photosuite.editor.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.AnimatedItemState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

public class PluginDiet extends EditorPlugin implements Proguard.KeepMethods,
  ToolSeekBar.SeekBarChangeListener, View.OnClickListener {

  /**
   * The same object serves as live state and as undo snapshot, so copy() is used whenever one is
   * stored, keeping later edits from changing saved history.
   */
  private static class DietState implements UndoState, Cloneable {
    boolean horizontalSelected = true;
    boolean verticalSelected = false;
    int horizontalProgress = 50;
    int verticalProgress = 50;

    public DietState copy() {
      try {
        return (DietState) clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
        return null;
      }
    }
  }
  
  private View secondaryToolbar;
  private ToolSeekBar seekBar;

  private ToolbarTabButton horizontalTab;
  private ToolbarTabButton verticalTab;

  private DietState state;

  /**
   * Stays true until the entry animation ends; until then the host draws the image and onDraw
   * draws nothing.
   */
  private boolean animating=true;
  private Matrix previewMatrix = new Matrix();
  
  @Override
  public View createToolbar() {  
    View x = getLayoutInflater().inflate(R.layout.plugin_diet_toolbar, null);
    secondaryToolbar=getLayoutInflater().inflate(R.layout.plugin_diet_seekbar, null);
    seekBar=secondaryToolbar.findViewById(R.id.diet_seekbar);
    seekBar.setMax(100);
    seekBar.setStickyCenter(true);
    seekBar.setOnSeekBarChangeListener(this);

    horizontalTab=x.findViewById(R.id.diet_horizontal_tab);
    horizontalTab.setOnClickListener(this);
    horizontalTab.setDimmedWhenNotChecked(true);

    verticalTab=x.findViewById(R.id.diet_vertical_tab);
    verticalTab.setOnClickListener(this);
    verticalTab.setDimmedWhenNotChecked(true);
    return x;
  }
  
  @Override
  public void onClick(View v){
    // Tapping the tab that is already checked does nothing; otherwise the seek bar is loaded with
    // the stored progress of the newly selected axis.
    if (v == horizontalTab && !horizontalTab.isChecked()){
      horizontalTab.setChecked(true);
      verticalTab.setChecked(false);
      state.horizontalSelected = true;
      state.verticalSelected = false;
      seekBar.setProgress(state.horizontalProgress);
    } else if (v == verticalTab && !verticalTab.isChecked()){
      horizontalTab.setChecked(false);
      verticalTab.setChecked(true);
      state.horizontalSelected = false;
      state.verticalSelected = true;
      seekBar.setProgress(state.verticalProgress);
    }
  }
  
  private void setState(DietState dS){
    if (null == state) {
      state = new DietState();
    }
    // Compared against the previous state before it is replaced; the tab choice alone does not
    // count as a change.
    boolean changed = (state.horizontalProgress != dS.horizontalProgress || state.verticalProgress != dS.verticalProgress);

    state = dS.copy();
    horizontalTab.setChecked(dS.horizontalSelected);
    verticalTab.setChecked(dS.verticalSelected);
    seekBar.setProgress(dS.horizontalSelected ? dS.horizontalProgress : dS.verticalProgress);

    setChanged(changed);
  }
  
  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    // Writes to whichever axis's tab is checked, so the shared bar edits only that axis.
    if (horizontalTab.isChecked()){
      state.horizontalProgress = progress;
    } else {
      state.verticalProgress = progress;
    }
    
    invalidate();
  }

  @Override
  public void onStartTrackingTouch(ToolSeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(ToolSeekBar seekBar) {
    // Saved only on release, so one drag makes one undo step.
    undoManager.saveState(state.copy());
    setChanged(true);
  }
   
  @Override
  public void onDraw(Canvas canvas) {
    if (!animating) {
      setImageToScreenMatrix(previewMatrix);

      // Scales are post-applied around the canvas center after the image-to-screen setup, so the
      // stretch pivots on the middle of the screen.
      float cX = canvas.getWidth() / 2;
      float cY = canvas.getHeight() / 2;
      if (state.horizontalProgress != 50) {
        // The horizontal value is inverted: progress 70 gives calculateScale(30) = 0.95, a
        // narrower image, while vertical progress 70 gives 1.05, a taller one.
        float scaleH = calculateScale(100 - state.horizontalProgress);
        previewMatrix.postScale(scaleH, 1, cX, cY);
      }
      if (state.verticalProgress != 50) {
        float scaleV = calculateScale(state.verticalProgress);
        previewMatrix.postScale(1, scaleV, cX, cY);
      }

      canvas.drawBitmap(getImageBitmap(), previewMatrix, null);
    }
  }

  // returns value from 0.875 to 1.125 for progress 0 to 100
  private static float calculateScale(int progress) {
    // Example: progress 70 gives 1 + 20/400 = 1.05.
    return 1 + (progress - 50) / 400f;
  }

  @Override
  public boolean shouldRestoreImagePositionOnExit() {
    return true;
  }

  public void applyChanges() {
    Bitmap bitmap = getImageBitmap();
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    // Rebuilt from identity with the bitmap center as pivot, mirroring the preview but in bitmap
    // pixels.
    previewMatrix.reset();

    if (state.horizontalProgress != 50) {
      float scaleH = calculateScale(100 - state.horizontalProgress);
      previewMatrix.postScale(scaleH, 1, w / 2, h / 2);
    }
    if (state.verticalProgress != 50) {
      float scaleV = calculateScale(state.verticalProgress);
      previewMatrix.postScale(1, scaleV, w / 2, h / 2);
    }

    // createBitmap with a scaling matrix returns a bitmap sized to the scaled bounds, so the
    // result is wider, narrower, taller or shorter than the source.
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, previewMatrix, true);

    setImageBitmap(bitmap);
  }

  @Override
  public void onRestoreUndoState(UndoState undoState) {
    // The initial state restores defaults of 50/50 with the horizontal tab selected, and clears
    // the changed flag.
    if (undoState instanceof UndoManager.InitialPluginState) {
      setState(new DietState());
      setChanged(false);
    } else {
      boolean b = undoState instanceof DietState;
      setState((DietState) undoState);
    }
  }

  
  @Override
  public void onCreate() {
    setDrawImageBelow(true);

  }
  @Override
  public void onStart() {
    super.onStart();
    setTouchCaptureMode(TouchCaptureMode.BLOCK);

    showSecondaryToolbar(secondaryToolbar, getContext().getResources().getDimensionPixelSize(R.dimen.secondary_toolbar_height));
    
    // Each start begins from defaults; once the animation ends, drawing the image below is
    // switched off and onDraw takes over with the preview.
    setState(new DietState());
    setDrawImageBelow(true);
    float scale=computeScaleFit(48);
    getPluginServices().animateImageTo(getScreenWidth()/2, getScreenHeight()/2, scale, new AnimatedItemState.OnAnimationEndListener() {
      
      @Override
      public void onAnimationEnd() {
        animating=false;
        setDrawImageBelow(false);
        invalidate();
      }
    });
  }
  
  @Override
  public void onDestroy() {
    if (null != seekBar) {
        seekBar.setOnSeekBarChangeListener(null);
    }
    if (null != horizontalTab) {
      horizontalTab.setOnClickListener(null);
    }
    if (null != verticalTab) {
      verticalTab.setOnClickListener(null);
    }
    super.onDestroy();
  }
}
