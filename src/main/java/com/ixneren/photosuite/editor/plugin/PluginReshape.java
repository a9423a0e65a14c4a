/*
 * Warps the image under the finger with a mesh: a square patch around the touch, in image pixels,
 * is cut from a working copy of the image, redrawn through a deformed drawBitmapMesh grid and
 * pasted back. In smudge mode the patch is taken on touch down and each move, including historical
 * samples, drags the centre of a 3x3 grid; enlarge and shrink push a 50x50 grid once when the
 * finger lifts; move mode pans the view instead. Each finished stroke stores an undo snapshot of
 * the working copy, and applyChanges paints it onto the image. createToolbar must run before
 * onStart, which uses the seek bar and buttons it creates.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapCallback;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.PluginServices;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import geometry.LineSegment;
import geometry.MathUtil;
import geometry.PointD;
import res.DimenIds;
import res.LayoutIds;
import res.ViewIds;

public class PluginReshape extends EditorPlugin implements Proguard.KeepMethods, 
    ToolSeekBar.SeekBarChangeListener {
  private enum ReshapeMode {
    SMUDGE,
    ENLARGE,
    SHRINK,
    MOVE
  }

  private Bitmap editBitmap;
  private Canvas editCanvas;
  /**
   * Brush radius in screen pixels, set from the 0..100 seek bar between minBrushSize and
   * maxBrushSize; divided by the image scale wherever image pixels are needed.
   */
  private int maxBrushSize;
  private int minBrushSize;
  private int brushSize;
  private View secondaryToolbar;
  private ToolSeekBar sizeSeekBar;
  private ToolbarTabButton shrinkButton;
  private ReshapeMode mode;
  private ToolbarTabButton smudgeButton;
  private ToolbarTabButton moveButton;
  private ToolbarTabButton enlargeButton;
  /**
   * Last screen position in move mode, so each move pans by the change since the previous event.
   */
  private PointD lastTouch;
  /**
   * Minimum travel in image pixels between smudge steps; shorter steps are ignored.
   */
  private float moveThreshold = 5f;
  /**
   * Image-pixel position of the previous smudge step, used to get each step's delta.
   */
  private float lastX;
  private float lastY;
  /**
   * Patch bounds in image pixels, clipped to the image; empty when the touch lies outside it.
   */
  private Rect meshRect = new Rect();
  private float[] meshVerts;
  private Matrix drawMatrix = new Matrix();
  /**
   * Scratch pair holding the current touch, converted in place from screen to image pixels before
   * prepareMesh or transformBitmap reads it.
   */
  private float[] touchPoint= new float[2];
  
  // True until the opening zoom animation ends
  private boolean showingPreview = true;

  private Paint meshPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  /**
   * Pixels under meshRect captured by prepareMesh; while null, transformBitmap only updates lastX
   * and lastY.
   */
  private Bitmap patchBitmap;
  
  
  public PluginReshape() {
    mode = ReshapeMode.SMUDGE;
    lastTouch = new PointD();
  }

  /**
   * Computes the patch around touchPoint and resets the mesh to an even grid with 3 vertices a
   * side for smudge and 50 for enlarge and shrink. For example brushSize 90, scale 1.5 and a touch
   * at (20, 300) give r = 60 and rect (0, 240)-(80, 360), so the patch is cut short at the left
   * edge.
   */
  private void prepareMesh() {
    float x = touchPoint[0];
    float y = touchPoint[1]; 
    float r = brushSize / getImageScale();
    
    meshRect.left = (int) Math.max(x - r, 0);
    meshRect.top= (int) Math.max(y - r, 0);
    // Taking the max with left keeps right from falling below left when the touch lies beyond the
    // image, so the width comes out zero rather than negative.
    meshRect.right = (int) Math.max(meshRect.left, Math.min(x + r, getImageWidth()));
    meshRect.bottom = (int) Math.max(meshRect.top, Math.min(y + r, getImageHeight()));
    
    if (mode == ReshapeMode.SMUDGE) {
      prepareMeshVerts(meshRect.width(), meshRect.height(), 3);
    } else {
      prepareMeshVerts(meshRect.width(), meshRect.height(), 50);
    }
    
    lastX = x;
    lastY = y;
    
    // No patch is cut for an empty rect.
    if (meshRect.width() > 0 && meshRect.height() > 0) {
      patchBitmap = Bitmap.createBitmap(editBitmap, meshRect.left, meshRect.top, meshRect.width(), meshRect.height());
    }
  }
  
  // Evenly spaced grid of sideVerts x sideVerts vertices, stored as (x, y) pairs row by row
  private void prepareMeshVerts(float width, float height, int sideVerts) {
    meshVerts = new float[sideVerts*sideVerts*2];
    
    for (int x=0; x<sideVerts; x++) {
      float dstX = width/(sideVerts-1)*x;
      float dstY = height/(sideVerts-1)*x;
      
      for (int y=0; y<sideVerts; y++) {
        meshVerts[2*(y*sideVerts+x)] = dstX;
        meshVerts[2*(x*sideVerts+y)+1] = dstY;
      }
    }
  }
  
  private void transformBitmap() {
    float x = touchPoint[0];
    float y = touchPoint[1];
    
    if (patchBitmap != null) {
      // A new transparent target for each step, so the warped patch is drawn onto nothing left
      // from earlier steps.
      Bitmap dstBitmap = Bitmap.createBitmap(patchBitmap.getWidth(), patchBitmap.getHeight(), patchBitmap.getConfig());

      Canvas canvas = new Canvas(dstBitmap);
      
      if (mode == ReshapeMode.SMUDGE) {
        float dx = x - lastX;
        float dy = y - lastY;
        
        // Short steps return before lastX and lastY update, so slow motion builds up until it
        // crosses the threshold; a touch outside the patch also stops the smudge.
        if (dx*dx+dy*dy < moveThreshold*moveThreshold) return;
        if (!meshRect.contains((int)x, (int)y)) return;
        
        updateSmudgeMesh(dx, dy);
        // A 2x2 mesh is 3 vertices a side, matching prepareMeshVerts. patchBitmap keeps the pixels
        // from touch down, so each step warps those same pixels with the centre vertex moved a
        // little further.
        canvas.drawBitmapMesh(patchBitmap, 2, 2, meshVerts, 0, null, 0, meshPaint);
      } else {
        updateResizeMesh();
        // 49 cells a side match the 50-vertex grid.
        canvas.drawBitmapMesh(patchBitmap, 49, 49, meshVerts, 0, null, 0, meshPaint);
      }

      // Pastes the warped patch back at the rect's place on the working copy.
      editCanvas.drawBitmap(dstBitmap, meshRect.left, meshRect.top, null);
    }
    
    lastX = x;
    lastY = y;
  }
  
  /**
   * MOVE has no brush, so the size bar is hidden; the other modes show it at the secondary toolbar
   * height.
   */
  private void updateButtons() {
    smudgeButton.setChecked(mode == ReshapeMode.SMUDGE);
    enlargeButton.setChecked(mode == ReshapeMode.ENLARGE);
    shrinkButton.setChecked(mode == ReshapeMode.SHRINK);
    moveButton.setChecked(mode == ReshapeMode.MOVE);
    
    if (mode == ReshapeMode.MOVE) {
      hideSecondaryToolbar();
    } else {
      int sliderHeight = getContext().getResources().getDimensionPixelSize(DimenIds.secondary_toolbar_height);
      showSecondaryToolbar(secondaryToolbar,  sliderHeight);
    }
  }
  
  // Pulls vertices inside the circle towards (enlarge) or away from (shrink) its edge
  private void updateResizeMesh() {
    // Works in patch coordinates with the centre at half the rect width on both axes. Only
    // vertices closer to the centre than that radius move; their new place comes from
    // LineSegment.pointAtRatio, with a factor of 0.96 for ENLARGE and 1.04 for SHRINK.
    final int size = 50;
    final float radius = meshRect.width()*0.5f;

    PointD center = new PointD(radius, radius);
    PointD spinePoint = new PointD();
    LineSegment segment = new LineSegment();

    PointD pushedPointRotated = new PointD();

    for (int x=0; x<size; x++) {
      for (int y=0; y<size; y++) {
        int index = 2*(y*size+x);
        spinePoint.set(meshVerts[index], meshVerts[index+1]);

        segment.set(center.x, center.y, spinePoint.x, spinePoint.y);

        if (segment.getLength() < radius) {
          segment.pointAtRatio(radius, pushedPointRotated, false);
          segment.set(pushedPointRotated.x, pushedPointRotated.y, spinePoint.x, spinePoint.y);
          
          float scale = mode == ReshapeMode.ENLARGE ? 0.96f : 1.04f;
          segment.pointAtRatio(segment.getLength()*scale, spinePoint, false);

          meshVerts[index] = spinePoint.x;
          meshVerts[index+1] = spinePoint.y;
        }
      }
    }
  }

  // Moves the center vertex of the 3x3 mesh
  private void updateSmudgeMesh(float dx, float dy) {
    // Indices 8 and 9 are the x and y of vertex 4, the middle of the 3x3 grid. The step is damped
    // to a fifth, so a 10-pixel move shifts it 2 pixels.
    meshVerts[8] += dx/5f;
    meshVerts[9] += dy/5f;
  }

  public void applyChanges() {
    Bitmap imageBitmap = getImageBitmap();
    Canvas imageCanvas = new Canvas(imageBitmap);
    // Identity, so the working copy lands pixel for pixel on the image bitmap.
    drawMatrix.reset();
        
    imageCanvas.drawBitmap(editBitmap, drawMatrix, null);
  }
  
  @Override
  public View createToolbar() {
    LayoutInflater inflater = getLayoutInflater();
    View toolbar = inflater.inflate(LayoutIds.reshape_toolbar, null);
    
    secondaryToolbar = inflater.inflate(LayoutIds.reshape_size_toolbar, null);
    sizeSeekBar = (ToolSeekBar) secondaryToolbar.findViewById(ViewIds.size_seek_bar);
    // The 0..100 range is what onProgressChanged and onStart map to and from brush sizes.
    sizeSeekBar.setMax(100);
    sizeSeekBar.setOnSeekBarChangeListener(this);

    smudgeButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.smudge_button);
    smudgeButton.setDimmedWhenNotChecked(true);
    smudgeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mode = ReshapeMode.SMUDGE;
        updateButtons();
      }
    });
    
    enlargeButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.enlarge_button);
    enlargeButton.setDimmedWhenNotChecked(true);
    enlargeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mode = ReshapeMode.ENLARGE;
        updateButtons();
      }
    });
    
    shrinkButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.shrink_button);
    shrinkButton.setDimmedWhenNotChecked(true);
    shrinkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mode = ReshapeMode.SHRINK;
        updateButtons();
      }
    });

    moveButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.move_button);
    moveButton.setDimmedWhenNotChecked(true);
    moveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mode = ReshapeMode.MOVE;
        updateButtons();
      }
    });

    return toolbar;
  }

  @Override
  public void drawPreviewBitmap(float updatedX, float updatedY, Canvas canvas) {
    drawMatrix.reset();
    drawMatrix.postTranslate(-updatedX, -updatedY);
    drawMatrix.postScale(getImageScale(), getImageScale());
    drawMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
    
    canvas.drawBitmap(editBitmap, drawMatrix, null);
  }

  @Override
  public void onDestroy() {
    // Listeners are detached only from views that createToolbar actually made.
    if (sizeSeekBar != null) {
      sizeSeekBar.setOnSeekBarChangeListener(null);
    }
    if (smudgeButton != null) {
      smudgeButton.setOnClickListener(null);
    }
    if (enlargeButton != null) {
      enlargeButton.setOnClickListener(null);
    }
    if (shrinkButton != null) {
      shrinkButton.setOnClickListener(null);
    }
    if (moveButton != null) {
      moveButton.setOnClickListener(null);
    }
    super.onDestroy();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // During the opening animation the image is drawn beneath instead, so nothing is drawn here.
    if (!showingPreview) {
      setImageToScreenMatrix(drawMatrix);
      canvas.drawBitmap(editBitmap, drawMatrix, null);
    }
  }

  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    // Reads progress from sizeSeekBar rather than the argument and maps 0..100 onto the brush
    // limits; the size shown by the services is given in image pixels.
    brushSize = (int) MathUtil.remap(0, 100, sizeSeekBar.getProgress(), minBrushSize, maxBrushSize);
    getPluginServices().setBrushSize((int) (brushSize/getImageScale()));
    invalidate();
  }

  @Override
  public void onRestoreUndoState(UndoState undoState) {
    // Same restore rules as the other plugins: the initial state resets to the image, and a cached
    // snapshot replaces the working contents when it is not null.
    if (undoState instanceof UndoManager.InitialPluginState) {
      editBitmap.eraseColor(0x00000000);
      editCanvas.drawBitmap(getImageBitmap(), 0,0,null);
      setChanged(false);
      invalidate();
    } else {
      getBitmapFromCache(((ImageState)undoState).getBitmapId(), new BitmapCallback() {

            @Override
            public void onResult(Object result) {             
              applyBitmap((Bitmap)result);
            }
            public void applyBitmap(Bitmap bitmap) {
              if (bitmap == null) {
                return;
              }
              
              editBitmap.eraseColor(0x00000000);
              editCanvas.drawBitmap(bitmap, 0,0,null);
              setChanged(true);
              invalidate();
            }
          });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    getPluginServices().showHelp(new int[]{LayoutIds.reshape_help}, new String[]{"help_video_reshape"});
    mode = ReshapeMode.SMUDGE;
    updateButtons();
    
    final Context context = getContext();
    // Brush limits in screen pixels: the minimum is the smaller of 24dp and 5% of the shorter
    // screen side, and the maximum is 30% of it. A screen 1080 pixels across its shorter side
    // gives a maximum of 324 and a minimum of at most 54.
    final int defaultBrushSize = (int) DensityUtils.dpToPx(context, 36);
    minBrushSize = (int) Math.min(DensityUtils.dpToPx(context, 24), Math.min(getScreenHeight(), getScreenWidth()) * 0.05f);
    maxBrushSize = (int) (Math.min(getScreenHeight(), getScreenWidth()) * 0.3f);
    brushSize = defaultBrushSize;
    
    // Sets the bar to the position of the 36dp default.
    sizeSeekBar.setProgress((int) MathUtil.remap(minBrushSize, maxBrushSize, brushSize, 0, 100));
    
    // A mutable copy of the image, so strokes leave the image bitmap alone until applyChanges.
    editBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
    editCanvas = new Canvas(editBitmap);
    
    
    setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
    // Until the animation to the image's current place ends, onDraw draws nothing and the image
    // shows beneath; the listener then switches to drawing the working copy.
    showingPreview = true;
    setDrawImageBelow(true);
    getPluginServices().animateImageTo(getImageScreenCenterX(), getImageScreenCenterY(), getImageScale(), new PluginServices.OnAnimationEndListener() {
      @Override
      public void onAnimationEnd() {
        showingPreview = false;
        setDrawImageBelow(false);
        invalidate();
      }
    });
  }

  @Override
  public void onStartTrackingTouch(ToolSeekBar seekBar) {
    getPluginServices().setBrushSize((int)(brushSize/getImageScale()));
    getPluginServices().setShowBrushSize(true);
  }

  @Override
  public void onStop() {
    editCanvas = null;
    editBitmap = null;
    patchBitmap = null;
    super.onStop();
  }

  @Override
  public void onStopTrackingTouch(ToolSeekBar seekBar) {
    getPluginServices().setShowBrushSize(false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    Matrix bitmapToScreenMatrix = getPluginServices().getScreenToBitmapMapping();
    
    switch (action) {
      // Smudge captures its patch when the stroke starts; enlarge and shrink wait for the finger
      // to lift. Every drawing mode opens the brush preview at the screen touch point.
      case MotionEvent.ACTION_DOWN:
        if (mode == ReshapeMode.MOVE) {
          lastTouch.x = event.getX();
          lastTouch.y= event.getY();
        } else {
          if (mode == ReshapeMode.SMUDGE) {
            touchPoint[0] = event.getX();
            touchPoint[1] = event.getY();
            
            bitmapToScreenMatrix.mapPoints(touchPoint);
            
            prepareMesh();
          }
          openDrawingPreview(brushSize, event.getX(), event.getY());
          invalidate();
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (mode == ReshapeMode.MOVE) {
          getPluginServices().endImageMove();
        } else {      
          // Only a real lift commits: enlarge or shrink is applied once at the lift point, then a
          // snapshot is saved. A cancel only closes the preview and saves nothing.
          if (action == MotionEvent.ACTION_UP) {
            if (mode == ReshapeMode.ENLARGE || mode == ReshapeMode.SHRINK) {
              touchPoint[0] = event.getX();
              touchPoint[1] = event.getY();
              
              bitmapToScreenMatrix.mapPoints(touchPoint);
              
              prepareMesh();
              
              transformBitmap();
            }
            saveUndoState(editBitmap);
            setChanged(true);
          } else {
            closeDrawingPreview();
          }
          
          // Dropping the patch ends the stroke, so later moves without a new down do not change
          // the image.
          patchBitmap = null;
                    
          invalidate();
        }
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        if (mode == ReshapeMode.MOVE) {
          // Pans by the change since the previous event, keeping the current scale.
          float dx = event.getX() - lastTouch.x;
          float dy= event.getY() - lastTouch.y;
          getPluginServices().moveImageTo(getImageScreenCenterX() + dx, getImageScreenCenterY() + dy, getImageScale());
          lastTouch.x = event.getX();
          lastTouch.y= event.getY();
        } else {
          if (mode == ReshapeMode.SMUDGE) {
            // Samples batched into this event are applied first and in order, so a fast stroke is
            // smudged along its whole path.
            for (int i=0; i<event.getHistorySize(); i++) {
              touchPoint[0] = event.getHistoricalX(i);
              touchPoint[1] = event.getHistoricalY(i);
              bitmapToScreenMatrix.mapPoints(touchPoint);
              transformBitmap();
            }
            
            touchPoint[0] = event.getX();
            touchPoint[1] = event.getY();
            bitmapToScreenMatrix.mapPoints(touchPoint);
            transformBitmap();
            invalidate();
          }
        }
        return true;
    }
    return false;
  }

}
