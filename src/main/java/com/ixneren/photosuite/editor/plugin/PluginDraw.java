/*
 * Implements a freehand drawing tool over the edited image, with pencil, chalk, marker,
 * soft-marker and eraser brushes, a color picker, a layer opacity slider and a pan mode. Touch
 * points are mapped from screen to bitmap coordinates and stamped by BrushRenderer along each
 * drag. Unfinished strokes go into strokeBitmap and are merged into layerBitmap at the layer
 * opacity when the finger lifts. Eraser strokes write straight into layerBitmap. createToolbar
 * must run before onStart and before any touch, because both read the views and currentBrush it
 * sets up.
 */
package com.ixneren.photosuite.editor.plugin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import appresources.Drawables;
import appresources.LayoutIds;
import appresources.StringIds;
import appresources.Values;
import appresources.ViewIds;
import app.util.BitmapCallback;
import app.imaging.BrushRenderer;
import geometry.MathUtil;
import geometry.PointD;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.media.model.DrawingStroke;
import com.ixneren.common.android.undo.DrawImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to draw on the image.
 */
public class PluginDraw extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener{
	private static final String logTag = "PluginDraw";
	
	// brush types: 0 = pencil / marker, 1 = chalk, 2 = eraser
	private static final DrawingBrush pencilBrush = new DrawingBrush(0, 0f);
	/**
	 * These brushes are static, so the radius and color that createBrushHeadBitmap sets on them
	 * are shared by every instance and kept while the class is loaded.
	 */
	private static final DrawingBrush chalkBrush = new DrawingBrush(1, 0f);
	private static final DrawingBrush markerBrush = new DrawingBrush(0, 0f, 0, 0.3f);
	private static final DrawingBrush softMarkerBrush = new DrawingBrush(0, 0f, 0, 0.6f);
	private static final DrawingBrush eraserBrush = new DrawingBrush(2, 0f);
	
	
	private ToolbarTabButton brushTabButton;
	private ToolbarTabButton styleTabButton;
	private ToolbarTabButton opacityTabButton;
	private ToolbarTabButton eraserTabButton;
	private ToolbarTabButton panTabButton;
	
	private View secondaryToolbar;
	private View colorPalette;
	private View brushStylePalette;
	private ToolSeekBar brushSizeBar;
	private TextView tipText;
	private ColorPickerImageView colorButton;
	private View imageColorButton;
	/**
	 * An opaque ARGB color, read into the brush on each ACTION_DOWN, so a new color takes effect
	 * from the next stroke on.
	 */
	private int brushColor = 0xFF333333;
	
	/**
	 * Bitmap coordinates of the last stamped point; drawTo measures its spacing from here.
	 */
	private float lastX;
	private float lastY;

	private Paint overlayPaint = new Paint();
	/**
	 * Spacing in bitmap pixels between stamps along a drag, not the brush's own size, which is set
	 * on the brush as a fraction of image width.
	 */
	private float brushRadius;
	private DrawingBrush currentBrush;
	private BrushRenderer brushRenderer;
	private Bitmap brushHeadBitmap;
	/**
	 * strokeBitmap holds only the stroke in progress, drawn at layer opacity until it is merged.
	 * layerBitmap holds all finished strokes and every eraser edit.
	 */
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;
	private Bitmap layerBitmap;
	private Canvas layerCanvas;
	/**
	 * Percent, kept in 5–100 by onProgressChanged and turned into 0–255 alpha as 255 *
	 * layerOpacity / 100.
	 */
	private int layerOpacity = 100;
	/**
	 * Flat x, y pairs normalized by image width and height, for the stroke being drawn.
	 */
	private List<Float> strokePoints = new ArrayList<Float>();
	private ColorPickerDialog colorPickerDialog = null;
	private Path strokePath = new Path();
	private Matrix drawMatrix = new Matrix();
	/**
	 * Reused two-float buffer for Matrix.mapPoints, so touch handling does not allocate per event.
	 */
	private float[] pointBuffer = new float[2];
	private PointD panStart = new PointD();
	
	/**
	 * 0 means no tab is selected (plain drawing with the secondary toolbar closed); otherwise one
	 * of the MODE_ constants.
	 */
	private int toolMode;
	
	/**
	 * Slides the outgoing palette up by its own height and hides it, and slides the incoming one
	 * up from below into place. The caller is responsible for making toView visible.
	 */
	private void animateSecondaryPaletteSwitch(View fromView, View toView) {
		final float fromY = 0;
		final float toY = -fromView.getHeight();
        Animation anim = new TranslateAnimation(0, 0, fromY, toY);
		anim.setDuration(200);
		fromView.startAnimation(anim);
		fromView.setVisibility(View.GONE);
		
		Animation anim2 = new TranslateAnimation(0, 0, toView.getHeight(), fromY);
		anim2.setDuration(200);
		toView.startAnimation(anim2);
		
	}

	/**
	 * Runs on each ACTION_DOWN, so the current brush size, color and style are picked up at the
	 * start of every stroke.
	 */
	private void createBrushHeadBitmap() {

		// create a brush bitmap.
		int brushSize = getPluginServices().getBrushSize();
		
		// The brush radius is stored as a fraction of image width. For example, size 40 on a
		// 2000-pixel-wide image gives 0.02.
		float radius = brushSize / (float)getImageWidth(); 
		currentBrush.setRadius(radius);
		eraserBrush.setRadius(radius);
		// Integer division, then at least 2: size 40 gives 10 and size 5 gives max(2, 1) = 2.
		// Chalk halves this, so chalk at size 40 gets 5.
		brushRadius = Math.max(2, brushSize/4);
		// chalk
		if (currentBrush.getType() == 1) {
			brushRadius *= .5f;
		}
		
		// The head bitmap is always built from currentBrush. In eraser mode it is colored opaque
		// black, and drawPoint pairs it with eraserBrush.
		if (toolMode == MODE_ERASER) {
			currentBrush.setColor(0xFF000000);
		} else {
			currentBrush.setColor(brushColor);
		}
		
		brushHeadBitmap = brushRenderer.createBrushBitmap(currentBrush);		
	}

	/**
	 * Stamps one brush head at bitmap coordinates (x, y), records the point and moves the drawTo
	 * origin to it.
	 */
	private void drawPoint(float x, float y) {
		// layerCanvas is null before onStart and after onDestroy, so touches in those windows draw
		// nothing.
		if (layerCanvas == null) return;
		if (toolMode == MODE_ERASER) {
			brushRenderer.drawBrush(layerBitmap, layerCanvas, x, y, eraserBrush, brushHeadBitmap);
		} else {
			brushRenderer.drawBrush(strokeBitmap, strokeCanvas, x, y, currentBrush, brushHeadBitmap);
		}
		// Caps recording at 32000 floats (16000 points). Later points are still painted but are
		// missing from the saved stroke.
		if (strokePoints.size() < 32000) {
			strokePoints.add(x / getImageWidth());
			strokePoints.add(y / getImageHeight());
		}
		
		lastX = x;
		lastY = y;
	}
	

	/**
	 * Returns false without moving lastX/lastY when the finger has moved less than brushRadius, so
	 * small moves add up until they reach one spacing.
	 */
	private boolean drawTo(float newX, float newY) {
		float dx = newX - lastX;
		float dy = newY - lastY;
		float sq = dx*dx+dy*dy;
		
		float distSq = brushRadius * brushRadius;

		
		if (sq < distSq) return false;
		
		// Rounds the number of stamps. With brushRadius 10 and a move from (0,0) to (25,0):
		// sqrt(625)/10 = 2.5, plus 0.5 gives 3 stamps with a step of 8.33, landing at 8.33, 16.67
		// and 25. sq >= distSq guarantees at least 1, so the division below is never by zero.
		int distance = (int)(Math.sqrt(sq)/brushRadius + 0.5);
		
		float stepX = dx / (float)distance;
		float stepY = dy / (float)distance;
		// Each drawPoint updates lastX/lastY, so lastX + stepX moves one step further on every
		// pass.
		for (int i = 0; i < distance; i++) {
			drawPoint(lastX + stepX, lastY + stepY);
		}
		
		return true;
	}


	/**
	 * Selecting a color updates brushColor and the palette swatch.
	 */
	private void openColorPicker() {
		colorPickerDialog = new ColorPickerDialog(getContext(), brushColor, new ColorPickerDialog.OnColorSelectedListener() {
			
			@Override
			public void onColorSelected(int color) {
				brushColor = color;
				colorButton.setColor(color);
			}
		});
		colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference on dismiss stops onDestroy from dismissing a dialog that
				// is already gone.
				colorPickerDialog = null;
			}
		});
		colorPickerDialog.show();
	}

	/**
	 * Syncs the tab check states, dimming and secondary toolbar contents with toolMode.
	 */
	private void updateToolbars() {
		
		getPluginServices().hideHelp();
		
		brushTabButton.setChecked(toolMode == MODE_DRAW_STROKES);
		styleTabButton.setChecked(toolMode == MODE_BRUSH_STYLE);
		opacityTabButton.setChecked(toolMode == MODE_OPACITY);
		eraserTabButton.setChecked(toolMode == MODE_ERASER);
		panTabButton.setChecked(toolMode == MODE_PAN);
		
		// Unselected tabs are dimmed only while some tool tab is active. Mode 0 also clears any
		// dimming explicitly.
		boolean dimUnselected = toolMode != 0;
		brushTabButton.setDimmedWhenNotChecked(dimUnselected);
		styleTabButton.setDimmedWhenNotChecked(dimUnselected);
		opacityTabButton.setDimmedWhenNotChecked(dimUnselected);
		eraserTabButton.setDimmedWhenNotChecked(dimUnselected);
		panTabButton.setDimmedWhenNotChecked(dimUnselected);
		
		if (toolMode == 0) {
			brushTabButton.setDimmed(false);
			styleTabButton.setDimmed(false);
			opacityTabButton.setDimmed(false);
			eraserTabButton.setDimmed(false);
			panTabButton.setDimmed(false);
		}
		
		// Draw, opacity and eraser share the color palette and slider. Brush style uses its own
		// palette. Pan and mode 0 close the secondary toolbar.
		switch (toolMode) {
			case MODE_DRAW_STROKES:
			case MODE_OPACITY:
			case MODE_ERASER:
				colorPalette.setVisibility(View.VISIBLE);
				if (isSecondaryToolbarVisible()) {
					if (brushStylePalette.getVisibility() == View.VISIBLE) {
						
						animateSecondaryPaletteSwitch(brushStylePalette, colorPalette);
					}
				} else { 
					showSecondaryToolbar(secondaryToolbar, getContext().getResources().getDimensionPixelSize(Values.toolbarHeightDim));
				}
				brushStylePalette.setVisibility(View.GONE);
				
				// INVISIBLE rather than GONE keeps the slider in the same place when the color
				// buttons are hidden in opacity and eraser modes.
				colorButton.setVisibility(toolMode == MODE_DRAW_STROKES ? View.VISIBLE : View.INVISIBLE);
				imageColorButton.setVisibility(toolMode == MODE_DRAW_STROKES ? View.VISIBLE : View.INVISIBLE);
				
				tipText.setText(toolMode == MODE_OPACITY ? TIP_OPACITY : TIP_BRUSH_SIZE);
				
				if (toolMode == MODE_OPACITY) {
					// Maps layerOpacity's 5–100 range onto the slider's 0–200 range, the reverse
					// of the remap in onProgressChanged.
					brushSizeBar.setProgress(Math.round(MathUtil.remap(5, 100, layerOpacity, 0, 200)));
				} else {
					brushSizeBar.setProgress(getPluginServices().getBrushSize());	
				}
				
				break;
			case MODE_BRUSH_STYLE:
				brushStylePalette.setVisibility(View.VISIBLE);
				if (isSecondaryToolbarVisible()) {
					if (colorPalette.getVisibility() == View.VISIBLE) {
						animateSecondaryPaletteSwitch(colorPalette, brushStylePalette);
					}
				} else {
					showSecondaryToolbar(secondaryToolbar, getContext().getResources().getDimensionPixelSize(Values.toolbarHeightDim));
				}
				colorPalette.setVisibility(View.GONE);
				break;
			case MODE_PAN:
			case 0:
				if (isSecondaryToolbarVisible()) {
					hideSecondaryToolbar();
				}
				
				break;
		}
	}	
	/**
	 * Mode 0 is not named here; it stands for no active tab.
	 */
	private static final int MODE_DRAW_STROKES = 1;
	private static final int MODE_BRUSH_STYLE = 2;
	private static final int MODE_OPACITY = 3;
	private static final int MODE_ERASER = 4;
	private static final int MODE_PAN = 5;
	
	private static final int TIP_BRUSH_SIZE = StringIds.brushSize;
	private static final int TIP_OPACITY = StringIds.opacity;

	/**
	 * Draws the layer onto the image bitmap at full alpha. Layer opacity was already applied when
	 * each stroke was merged on ACTION_UP.
	 */
	public void applyChanges() {
		Bitmap bitmap = getImageBitmap();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(layerBitmap, 0, 0, null);
	}

	/**
	 * Inflates the main and secondary toolbars and wires the tabs. Each tab only acts when it
	 * changes toolMode, and the draw tab also reshows help. The marker brush is the default,
	 * matching the initial style icon.
	 */
	@Override
	public View createToolbar() {		
		LayoutInflater inflater = getLayoutInflater();
		
		View toolbar = inflater.inflate(LayoutIds.drawToolbar, null);
		brushTabButton = (ToolbarTabButton)toolbar.findViewById(ViewIds.tabDraw);
		brushTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolMode != MODE_DRAW_STROKES) {					
					toolMode = MODE_DRAW_STROKES;
					updateToolbars();
					getPluginServices().showHelp();
				}
			}
		});	
		styleTabButton = (ToolbarTabButton)toolbar.findViewById(ViewIds.tabBrushStyle);
		styleTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolMode != MODE_BRUSH_STYLE) {
					toolMode = MODE_BRUSH_STYLE;
					updateToolbars();
				}
			}
		});
		

		opacityTabButton = (ToolbarTabButton)toolbar.findViewById(ViewIds.tabOpacity);
		opacityTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolMode != MODE_OPACITY) {
					toolMode = MODE_OPACITY;
					updateToolbars();
				}
			}
		});
		
	
		eraserTabButton = (ToolbarTabButton)toolbar.findViewById(ViewIds.tabEraser);
		eraserTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolMode != MODE_ERASER) {
					toolMode = MODE_ERASER;
					updateToolbars();
				}
			}
		});
		
		panTabButton = (ToolbarTabButton)toolbar.findViewById(ViewIds.tabPan);
		panTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolMode != MODE_PAN) {
					toolMode = MODE_PAN;
					updateToolbars();
				}
			}
		});
		
		LayoutInflater layoutInflater = getLayoutInflater();
		secondaryToolbar = layoutInflater.inflate(LayoutIds.drawSecondaryToolbar, null);
		colorPalette = secondaryToolbar.findViewById(ViewIds.colorPalette);
		brushStylePalette = secondaryToolbar.findViewById(ViewIds.brushStylePalette);
		
		
		brushSizeBar = (ToolSeekBar)secondaryToolbar.findViewById(ViewIds.toolSeekBar);
		// The one slider serves both brush size and opacity. Range 0–200 is brush size directly,
		// or is remapped to 5–100 percent in opacity mode.
		brushSizeBar.setMax(200); 
		brushSizeBar.setOnSeekBarChangeListener(this);
		
		tipText= (TextView)secondaryToolbar.findViewById(ViewIds.seekBarLabel);
		
		colorButton = (ColorPickerImageView)colorPalette.findViewById(ViewIds.colorPickerButton);
		colorButton.setColor(brushColor);
		colorButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				getPluginServices().hideHelp();
				openColorPicker();
			}
		});
		
		imageColorButton = colorPalette.findViewById(ViewIds.imageColorPickerButton);
		imageColorButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				openImageColorPicker();
			}
		});
		
		currentBrush = markerBrush;
		
		brushStylePalette.findViewById(ViewIds.brushStylePencil).setOnClickListener(brushStyleClickListener);
		brushStylePalette.findViewById(ViewIds.brushStyleChalk).setOnClickListener(brushStyleClickListener);
		brushStylePalette.findViewById(ViewIds.brushStyleMarker).setOnClickListener(brushStyleClickListener);
		brushStylePalette.findViewById(ViewIds.brushStyleSoftMarker).setOnClickListener(brushStyleClickListener);
		
		styleTabButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.iconBrushMarker, 0, 0);
		
		return toolbar;
	}

	/**
	 * Builds a matrix that puts image point (centerX, centerY) at the preview center, scaled by
	 * the image scale. For example, center (100,50) at scale 2 on a 200×200 canvas maps (100,50)
	 * to (100,100). It then draws the image, the layer, and the in-progress stroke at layer
	 * opacity.
	 */
	@Override
	public void drawPreviewBitmap(float centerX, float centerY, Canvas previewCanvas) {
		drawMatrix.reset();
		drawMatrix.postTranslate(-centerX, -centerY);
		drawMatrix.postScale(getImageScale(), getImageScale());
		drawMatrix.postTranslate(previewCanvas.getWidth()/2, previewCanvas.getHeight()/2);
		previewCanvas.drawBitmap(getImageBitmap(), drawMatrix, null);
		previewCanvas.drawBitmap(layerBitmap, drawMatrix, null);
		overlayPaint.setAlpha(255 * layerOpacity / 100);
		previewCanvas.drawBitmap(strokeBitmap, drawMatrix, overlayPaint);
	}
	
	/**
	 * Records the image bitmap as the undo state for the current frame.
	 */
	@Override
	public UndoState getAppliedUndoState() {
		return getPluginServices().getUndoManager().createPluginImageUndoState(getPluginServices().getFrameId(),
		    getImageBitmap(), false);
	}

	/**
	 * Picks the brush for the clicked style and shows its icon on the style tab. Setting mode 0
	 * then closes the style palette. An unknown id keeps the brush but still closes it.
	 */
	private OnClickListener brushStyleClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == ViewIds.brushStylePencil) {
				currentBrush = pencilBrush;
				styleTabButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.iconBrushPencil, 0, 0);
			} else if (vid == ViewIds.brushStyleChalk) {
				currentBrush = chalkBrush;
				styleTabButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.iconBrushChalk, 0, 0);
			} else if (vid == ViewIds.brushStyleMarker) {
				currentBrush = markerBrush;
				styleTabButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.iconBrushMarker, 0, 0);
			} else if (vid == ViewIds.brushStyleSoftMarker) {
				currentBrush = softMarkerBrush;
				styleTabButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.iconBrushSoftMarker, 0, 0);
			}
			toolMode = 0;
			updateToolbars();
		}
	};
	
	/**
	 * Wraps the given state with one DrawingStroke made of the recorded points, using eraserBrush
	 * in eraser mode and currentBrush otherwise.
	 */
	@Override
	public ImageState getSavedImageState(ImageState state) {
	    DrawImageState drawUndoState = new DrawImageState(state);
	    
	    DrawingBrush brush = toolMode == MODE_ERASER ? eraserBrush : currentBrush;
	    DrawingStroke stroke = new DrawingStroke(brush, strokePoints);
	    // Percent to alpha with integer math: 50 gives 127 and 100 gives 255.
	    stroke.setLayerAlpha(255 * layerOpacity / 100);
        
	    drawUndoState.addStroke(stroke);
	    // Clears the points after handing them to the stroke, so the next stroke starts empty.
	    strokePoints.clear();
	    
        return drawUndoState;
	}
	


	/**
	 * Back first closes an open secondary toolbar by returning to mode 0 and consumes the press.
	 * Only then does it fall through to the default handling.
	 */
	@Override
	public boolean handleBackPress() {
		if (isSecondaryToolbarVisible()) {
			toolMode = 0;
			updateToolbars();
			return true;
		}
		return super.handleBackPress();
	}

	/**
	 * Dismisses any open picker and drops the bitmaps; drawPoint's null check relies on this.
	 * Listeners are detached so the views no longer reference this plugin.
	 */
	@Override
	public void onDestroy() {
		Dialog dialog = colorPickerDialog;
		if (dialog != null) {
			dialog.dismiss();
			colorPickerDialog = null;
		}
		strokeCanvas = null;
		layerCanvas = null;
		strokeBitmap = null;
		layerBitmap = null;
		
		if (brushTabButton != null) {
			brushTabButton.setOnClickListener(null);			
		}
		if (styleTabButton != null) {
			styleTabButton.setOnClickListener(null);			
		}
		if (opacityTabButton != null) {
			opacityTabButton.setOnClickListener(null);			
		}
		if (eraserTabButton != null) {
			eraserTabButton.setOnClickListener(null);			
		}
		if (panTabButton != null) {
			panTabButton.setOnClickListener(null);			
		}
		
		if (brushSizeBar != null) {			
			brushSizeBar.setOnSeekBarChangeListener(null);
		}
		if (colorButton != null) {			
			colorButton.setOnClickListener(null);
		}
		
		if (imageColorButton != null) {			
			imageColorButton.setOnClickListener(null);
		}
		if (brushStylePalette != null) {
			brushStylePalette.findViewById(ViewIds.brushStylePencil).setOnClickListener(null);
			brushStylePalette.findViewById(ViewIds.brushStyleChalk).setOnClickListener(null);
			brushStylePalette.findViewById(ViewIds.brushStyleMarker).setOnClickListener(null);
			brushStylePalette.findViewById(ViewIds.brushStyleSoftMarker).setOnClickListener(null);
		}
		
		super.onDestroy();	
		
	}
	

	/**
	 * Draws the finished layer at full alpha and the in-progress stroke at layer opacity, so the
	 * screen shows how the stroke will look once merged.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		setImageToScreenMatrix(drawMatrix);
        canvas.drawBitmap(layerBitmap, drawMatrix, null);
        overlayPaint.setAlpha(255 * layerOpacity / 100);
        canvas.drawBitmap(strokeBitmap, drawMatrix, overlayPaint);
	}

	/**
	 * Same effect as picking from the color dialog: it sets the color for the next stroke and
	 * updates the swatch.
	 */
	@Override
	public void onImageColorSelected(int color, boolean saturated) {
		brushColor = color;
		colorButton.setColor(color);
	}
	/**
	 * In opacity mode the slider sets layerOpacity in 5–100 and shows it as a tip. In every other
	 * mode it sets the brush size, with 0 raised to 1.
	 */
	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
		if (toolMode == MODE_OPACITY) {
			layerOpacity = Math.round(MathUtil.remap(0, 200, progress, 5, 100));
			setTip(formatPercent(layerOpacity));			
		} else {			
			getPluginServices().setBrushSize(Math.max(1, progress));
		}	
	}

	/**
	 * The initial plugin state empties the layer and marks it unchanged. Any other state reloads
	 * the layer from a cached bitmap asynchronously.
	 */
	@Override
	public void onRestoreUndoState(UndoState undoState) {
	    if (undoState instanceof UndoManager.InitialPluginState) {
            layerBitmap.eraseColor(0);
            setChanged(false);
            invalidate();
	    } else {
    		String bitmapId = ((ImageState)undoState).getBitmapId();
    		getBitmapFromCache(bitmapId, new BitmapCallback() {
				
				@Override
				public void onResult(Object bitmap) {
					onBitmapLoaded((Bitmap)bitmap);
				}

				public void onBitmapLoaded(Bitmap bitmap) {
					// A null bitmap is logged and leaves the layer as it was.
					if (bitmap == null) {
						Logger2.error(logTag,"Got null bitmap");
						return;
					}
		    		layerBitmap.eraseColor(0);
		    		layerCanvas.drawBitmap(bitmap, 0, 0, null);
					setChanged(true);
					invalidate();
				}
			});
	    }
	}

	/**
	 * Allocates image-sized stroke and layer bitmaps, which drawPoint, onDraw and the merge all
	 * write or read. It then opens in draw mode.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getPluginServices().setHelpVideos(new int[]{LayoutIds.drawHelp}, null);
		
	    strokeBitmap = createImageSizeBitmap();
		strokeCanvas = new Canvas(strokeBitmap);
		
		layerBitmap = createImageSizeBitmap();
		layerCanvas = new Canvas(layerBitmap);
		
		setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
		toolMode = MODE_DRAW_STROKES;
		// updateToolbars dereferences the toolbar views, so createToolbar must already have run.
		updateToolbars();
				
		// The renderer is given the image width, consistent with brush radii being stored as
		// fractions of that width.
		brushRenderer = new BrushRenderer(getImageWidth());
		
		getPluginServices().showHelp();
	}

	/**
	 * While dragging, shows either the opacity percent or a brush-size indicator.
	 * onStopTrackingTouch removes it.
	 */
	@Override
	public void onStartTrackingTouch(ToolSeekBar seekBar) {
		getPluginServices().hideHelp();
		
		if (toolMode == MODE_OPACITY) {
			setTip(formatPercent(layerOpacity));
		} else {			
			getPluginServices().setShowBrushSize(true);
		}
	}
	@Override
	public void onStopTrackingTouch(ToolSeekBar seekBar) {
		if (toolMode == MODE_OPACITY) {
			setTip(null);
		} else {			
			getPluginServices().setShowBrushSize(false);
		}
	}

	/**
	 * Returning true on ACTION_DOWN keeps the rest of the gesture coming here. Other actions
	 * return false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		
		// Drawing works in bitmap pixels, so every screen point passes through this mapping before
		// it is stamped.
		Matrix m = getPluginServices().getScreenToBitmapMapping();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (toolMode == MODE_PAN) {
					panStart.x = event.getX();
					panStart.y = event.getY();
				} else {				
					// Starts a fresh stroke: clear the recorded points, rebuild the brush head,
					// empty the stroke bitmap and stamp the touch-down point.
					strokePoints.clear();
					createBrushHeadBitmap();
					
					strokeBitmap.eraseColor(0);
					pointBuffer[0] = event.getX();
					pointBuffer[1] = event.getY();
					m.mapPoints(pointBuffer);
					drawPoint(pointBuffer[0], pointBuffer[1]);
					// Touching the image closes a draw, opacity or style tab by switching to mode
					// 0. Eraser mode stays, so later strokes keep erasing.
					if (toolMode != 0 && toolMode != MODE_ERASER) {
						toolMode = 0;
						updateToolbars();
					}
					invalidate();
				}
				return true;
			}
			
			case MotionEvent.ACTION_MOVE: {
				if (toolMode == MODE_PAN) {
					// Moves the image by the change since the previous event, then resets panStart
					// so each move applies only its own delta.
					float dx = event.getX()-panStart.x;
					float dy = event.getY()-panStart.y;
					getPluginServices().moveImageTo(getImageScreenCenterX() + dx, getImageScreenCenterY()+dy, getImageScale());
					panStart.x = event.getX();
					panStart.y = event.getY();
				} else {				
					// Batched historical samples are replayed in order before the current one, so
					// fast drags keep their shape instead of joining only the latest points.
					for (int i = 0; i < event.getHistorySize(); i++) {
						pointBuffer[0] = event.getHistoricalX(i);
						pointBuffer[1] = event.getHistoricalY(i);

						m.mapPoints(pointBuffer);

						drawTo(pointBuffer[0], pointBuffer[1]);
					}

					pointBuffer[0] = event.getX();
					pointBuffer[1] = event.getY();
					m.mapPoints(pointBuffer);
					drawTo(pointBuffer[0], pointBuffer[1]);

					invalidate();
				}
				return true;
			}

			case MotionEvent.ACTION_CANCEL:
			case  MotionEvent.ACTION_UP: {
				if (toolMode == MODE_PAN) {
					getPluginServices().endImageMove();
				} else {				
					// CANCEL throws away the current stroke, except an erase, which has already
					// changed layerBitmap and so records an undo step like UP.
					if (action == MotionEvent.ACTION_UP || toolMode == MODE_ERASER) {
						if (toolMode != MODE_ERASER) {
							// Merges the finished stroke into the layer at the same alpha it was
							// previewed with.
							overlayPaint.setAlpha(255 * layerOpacity / 100);
							layerCanvas.drawBitmap(strokeBitmap, 0, 0, overlayPaint);
						}
						
						// Records an undo step of the layer. setChanged marks the edit so it can
						// be applied.
						saveUndoState(layerBitmap);
						setChanged(true);
					}
					strokeBitmap.eraseColor(0);
					
					// free up some memory
					brushHeadBitmap = null;
					
					invalidate();
					
				}
				return true;
			}
			
			// Other actions, such as extra pointers, are not handled.
			default: {
				return false;
			}
		}
	}
}
