/*
 * Lets the user paint lipstick, powder and eye shadow onto the edited image, erase that paint, or
 * pan the view. A touch gesture first builds a brush head for the current tool, then dabs it along
 * the finger path, in image coordinates, into strokeBitmap. On ACTION_UP, strokeBitmap is merged
 * at half opacity into paintBitmap, which keeps the committed makeup, and an undo state is saved.
 * Both layers are drawn over the image on screen and in the preview, and applyChanges burns
 * paintBitmap into the image. onStart must run before any touch or draw, since it creates the two
 * image-sized layers that onStop releases.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.media.model.DrawingStroke;
import com.ixneren.common.android.undo.DrawImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.LayoutDialog;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import app.imaging.BrushRenderer;
import app.util.BitmapCallback;
import geometry.Point2;

import java.util.ArrayList;
import java.util.List;

public class PluginMakeup extends EditorPlugin implements Proguard.KeepMethods {
	
	// Brush definitions
	private static final DrawingBrush 
			lipstickBrush = new DrawingBrush(0, 0, 0, 0.1f),
			powderBrush =  new DrawingBrush(0, 0, 0, 0.3f),
			eyeShadowBrush =  new DrawingBrush(0, 0, 0, 0.3f),
			eraserBrush = new DrawingBrush(3, 0, 0, 0.2f);
			
	private enum MakeupTool {LIPSTICK, POWDER, EYE_SHADOW, MOVE, ERASER};
	
	/**
	 * brushSize is in screen pixels (24dp). strokeSpacing is in image pixels and is recomputed at
	 * the start of each stroke.
	 */
	private float brushSize;
	private float strokeSpacing;
	
	private Bitmap paintBitmap;
	private Canvas paintCanvas;
	
	private Paint overlayPaint = new Paint();
	/**
	 * Holds only the stroke in progress. It is drawn with overlayPaint, whose alpha is 128, so it
	 * looks the same while drawing as after it is merged on ACTION_UP.
	 */
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;
	
	/**
	 * Flat list of alternating x and y values, each divided by the image width or height, so every
	 * value is relative to the image size.
	 */
	private List<Float> strokePoints = new ArrayList<Float>();
	
	// Tools
	private float lastX, lastY;
	private MakeupTool currentTool = MakeupTool.LIPSTICK;
		
	// Synthetic brush heads
	private Bitmap brushHeadBitmap;
	/**
	 * Created in onStart for the current image width. The brush head bitmap is rebuilt at each
	 * stroke start and dropped at stroke end.
	 */
	private BrushRenderer brushHeadRenderer;
	private DrawingBrush currentBrush;	
	
	// Colors
	private int[] lipstickColors, powderColors, eyeShadowColors;
	/**
	 * One selected color per paint tool, so switching tools brings back that tool's own last
	 * choice.
	 */
	private int lipstickColor, powderColor, eyeShadowColor;
	
	// UI
	private View secondaryToolbar;
	private ToolbarTabButton lipstickButton, powderButton, eyeShadowButton, eraserButton, moveButton;
	private View colorSwatchButton;
	private ColorPickerImageView colorPickerImage;
	
	private LayoutDialog simpleColorPicker = null;
	private ColorPickerDialog customColorPicker;
	
	private Matrix displayMatrix = new Matrix(); 
	/**
	 * A reused two-slot buffer. Each touch sample is mapped in place from screen to bitmap
	 * coordinates.
	 */
	private float touchPointArray[] = new float[2]; 
	/**
	 * Last screen touch position for the MOVE tool, used to turn each move event into a pan delta.
	 */
	private Point2 touchOrigin = new Point2();
	
	/**
	 * Reads a color array resource. An entry that is not a color becomes 0. The TypedArray is
	 * recycled before returning.
	 */
	private int[] getColorArray(int arrayId) {
		Resources resources = getContext().getResources();
		TypedArray typedArray = resources.obtainTypedArray(arrayId);
		int length = typedArray.length();
		int[] colors = new int[length];
		for (int i = 0; i < length; i++) {
			colors[i] = typedArray.getColor(i, 0);
		}
		typedArray.recycle();
		return colors;
	}
		
	/**
	 * Draws the paint layer onto the image bitmap with no Paint, so its pixels keep their own
	 * alpha.
	 */
	public void applyChanges() {
		Bitmap imageBitmap = getImageBitmap();
		Canvas canvas = new Canvas(imageBitmap);
		canvas.drawBitmap(paintBitmap, 0, 0, null);
	}

	@Override
	public View createToolbar() {
		View toolbarButtons = getLayoutInflater().inflate(AppResources.LayoutIds.makeupToolbar, null);
		
		secondaryToolbar = getLayoutInflater().inflate(AppResources.LayoutIds.makeupSecondaryToolbar, null);
		
		lipstickButton = (ToolbarTabButton)toolbarButtons.findViewById(AppResources.ViewIds.lipstickButton);
		lipstickButton.setDimmedWhenNotChecked(true);
		lipstickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentTool = MakeupTool.LIPSTICK;
				closeImageColorPicker();
				updateButtons();
				
				colorPickerImage.setColor(lipstickColor);
			}
		});
		
		powderButton = (ToolbarTabButton)toolbarButtons.findViewById(AppResources.ViewIds.powderButton);
		powderButton.setDimmedWhenNotChecked(true);
		powderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentTool = MakeupTool.POWDER;
				closeImageColorPicker();
				updateButtons();
				
				colorPickerImage.setColor(powderColor);
			}
		});
		
		eyeShadowButton = (ToolbarTabButton)toolbarButtons.findViewById(AppResources.ViewIds.eyeShadowButton);
		eyeShadowButton.setDimmedWhenNotChecked(true);
		eyeShadowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentTool = MakeupTool.EYE_SHADOW;
				closeImageColorPicker();
				updateButtons();
				
				colorPickerImage.setColor(eyeShadowColor);
			}
		});
		
		eraserButton = (ToolbarTabButton)toolbarButtons.findViewById(AppResources.ViewIds.eraserButton);
		eraserButton.setDimmedWhenNotChecked(true);
		eraserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeImageColorPicker();
				
				currentTool = MakeupTool.ERASER;
				updateButtons();
			}
		});
		
		moveButton = (ToolbarTabButton)toolbarButtons.findViewById(AppResources.ViewIds.moveButton);
		moveButton.setDimmedWhenNotChecked(true);
		moveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeImageColorPicker();
				
				currentTool = MakeupTool.MOVE;
				updateButtons();
			}
		});
		
		colorPickerImage = (ColorPickerImageView)secondaryToolbar.findViewById(AppResources.ViewIds.colorPicker);
		colorPickerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeImageColorPicker();
				openColorPicker();
			}
		});
		
		colorSwatchButton = secondaryToolbar.findViewById(AppResources.ViewIds.imageColorPickerButton);
		colorSwatchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentTool == MakeupTool.LIPSTICK || currentTool == MakeupTool.POWDER || currentTool==MakeupTool.EYE_SHADOW) {
					openImageColorPicker();
				}
			}
		});
	
		return toolbarButtons;
	}
		
	/**
	 * Chooses the shared brush for the current tool, tints it with that tool's color at a low
	 * alpha, and sizes it for the current zoom. For MOVE, no branch matches and currentBrush keeps
	 * its earlier value.
	 */
	private void createBrushHeadBitmap() {
		if (currentTool == MakeupTool.LIPSTICK) {
			currentBrush = lipstickBrush;
			// These brushes are static, so setColor and setRadius here change them for every
			// instance of this class.
			currentBrush.setColor(ThemeUtils.withAlpha(lipstickColor, 10));
		} else if (currentTool == MakeupTool.POWDER) {
			currentBrush = powderBrush;
			currentBrush.setColor(ThemeUtils.withAlpha(powderColor, 5));
		} else if (currentTool == MakeupTool.EYE_SHADOW) {
			currentBrush = eyeShadowBrush;
			currentBrush.setColor(ThemeUtils.withAlpha(eyeShadowColor, 5));
		} else if (currentTool == MakeupTool.ERASER) {
			currentBrush = eraserBrush;
			currentBrush.setColor(ThemeUtils.withAlpha(Color.BLACK, 32));
		}
		
		// The radius is relative to image width: brushSize 72 at scale 2 on a 1000-pixel-wide
		// image gives 72/1000/2 = 0.036.
		currentBrush.setRadius(brushSize/getImageWidth()/getImageScale());
		brushHeadBitmap = brushHeadRenderer.createBrushBitmap(currentBrush);
	}
	
	private void dismissCustomColorPicker() {
		if (customColorPicker != null) {
			customColorPicker.dismiss();
			customColorPicker = null;
		}
	}

	private void dismissSimpleColorPicker() {
		if (simpleColorPicker != null) {
			simpleColorPicker.dismiss();
			simpleColorPicker = null;
		}
	}

	@Override
	public void drawPreviewBitmap(float imageCenterX, float imageCenterY, Canvas canvas) {
		displayMatrix.reset();
			        
        displayMatrix.postTranslate(-imageCenterX, -imageCenterY);
        displayMatrix.postScale(getImageScale(), getImageScale());
        displayMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
        
        canvas.drawBitmap(getImageBitmap(), displayMatrix, null);
        canvas.drawBitmap(paintBitmap, displayMatrix, null);
        canvas.drawBitmap(strokeBitmap, displayMatrix, overlayPaint);
	}

	/**
	 * Stamps one dab at bitmap coordinates, records the point, and makes it the new last position.
	 */
	private void drawPoint(float x, float y) {
		if (strokeCanvas != null) {
			// The eraser writes straight into the paint layer from the image bitmap, so erasing
			// shows at once and strokeBitmap stays empty.
			if (currentTool == MakeupTool.ERASER) {
				// Draw the image where the user wants to erase using brushHeadBitmap
				brushHeadRenderer.drawBrush(getImageBitmap(), paintCanvas, x, y, eraserBrush, brushHeadBitmap);
			} else {
				// Use brushHeadBitmap to draw on the strokeBitmap
				brushHeadRenderer.drawBrush(strokeBitmap, strokeCanvas, x, y, currentBrush, brushHeadBitmap);
			}
		}		
		
		// Stops recording after 32000 values (16000 points), although drawing still goes on.
		if (strokePoints.size() < 32000) {
			strokePoints.add(x/getImageWidth());
			strokePoints.add(y/getImageHeight());
		}
		
		// drawTo's loop depends on this update to advance from one step to the next.
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Fills the gap from the last drawn point to (x, y) with evenly spaced dabs. It returns false
	 * when the gap is shorter than one spacing.
	 */
	private boolean drawTo(float x, float y) {
		final float dx = x - lastX;
		final float dy = y - lastY;
		
		float distanceSquared = dx * dx + dy * dy;
		
		// The last position is not moved here, so short moves add up until they reach a full
		// spacing.
		if (distanceSquared < (strokeSpacing * strokeSpacing)) {
			return false;
		}
		
		// Rounded to the nearest count: a distance of 20 with spacing 6 gives 3.33 + 0.5, so 3
		// steps of 6.67. Because the distance is at least one spacing, steps is at least 1.
		int steps = (int) (Math.sqrt(distanceSquared) / strokeSpacing + 0.5);
		
		float stepX = dx / steps;
		float stepY = dy / steps;
	
		// Each drawPoint call moves lastX and lastY, so the same offsets walk toward (x, y) and
		// the last step lands on it.
		for(int i=0; i < steps; i++) {
			drawPoint(lastX + stepX, lastY + stepY);
		}

		return true;		
	}
	
	@Override
	public UndoState getAppliedUndoState() {
		UndoManager undoManager = getPluginServices().getUndoManager();
		Bitmap tmpBitmap = getImageBitmap();
				
		UndoState undoState = undoManager.createPluginImageUndoState(getPluginServices().getFrameId(), tmpBitmap, false);
		
		return undoState;
	}

	@Override
	public ImageState getSavedImageState(ImageState oldState) {
		DrawImageState drawState = new DrawImageState(oldState);
		// Records the recorded points with the current brush at alpha 128, then clears them so the
		// next stroke starts empty.
		drawState.addStroke(new DrawingStroke(currentBrush, 128, strokePoints));
		strokePoints.clear();
		
		return drawState;
	}
	
	@Override
	public void onCreate() {
		lipstickColors = getColorArray(AppResources.ArrayIds.lipstickColors);
		// Each palette must have at least one entry, since index 0 is read as the default.
		lipstickColor = lipstickColors[0];
		
		powderColors = getColorArray(AppResources.ArrayIds.powderColors);
		powderColor = powderColors[0];
		
		eyeShadowColors = getColorArray(AppResources.ArrayIds.eyeShadowColors);
		eyeShadowColor  = eyeShadowColors[0];

		// 128 of 255 is about half opacity, used for the live stroke and for merging it into the
		// paint layer.
		overlayPaint.setAlpha(128);

		// Truncated to whole pixels.
		brushSize = (int)DensityUtils.dpToPx(getContext(), 24.0f);
	}

	@Override
	public void onDestroy() {
		if (lipstickButton != null) {
			lipstickButton.setOnClickListener(null);
		}
		
		if (powderButton != null) {
			powderButton.setOnClickListener(null);
		}
		
		if (eyeShadowButton != null) {
			eyeShadowButton.setOnClickListener(null);
		}
		
		if (eraserButton != null) {
			eraserButton.setOnClickListener(null);
		}
				
		if (moveButton != null) {
			moveButton.setOnClickListener(null);
		}
		
		if (colorPickerImage != null) {
			colorPickerImage.setOnClickListener(null);
		}
		
		if (colorSwatchButton != null) {
			colorSwatchButton.setOnClickListener(null);
		}
		
		super.onDestroy();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Fills displayMatrix with the current image-to-screen mapping, then draws the committed
		// makeup and the live stroke on top of it.
		this.setImageToScreenMatrix(displayMatrix);
        
        	
        canvas.drawBitmap(paintBitmap, displayMatrix, null);
        
        
       	canvas.drawBitmap(strokeBitmap, displayMatrix, overlayPaint);

	}

	@Override
	public void onImageColorSelected(int color, boolean fromKeypress) {
		colorPickerImage.setColor(color);
		
		if (currentTool == MakeupTool.LIPSTICK) {
			lipstickColor = color;
		} else if(currentTool == MakeupTool.POWDER) {
			powderColor = color;
		} else {
			eyeShadowColor = color;
		}
	}

	@Override
	public void onRestoreUndoState(UndoState undoState) {
		// The initial state clears the paint layer and marks it unchanged. Any other state loads
		// its bitmap from the cache asynchronously and replaces the layer with it.
		if (undoState instanceof UndoManager.InitialPluginState) {
			paintBitmap.eraseColor(Color.TRANSPARENT);
			setChanged(false);
			invalidate();
		} else {
			getBitmapFromCache(((ImageState) undoState).getBitmapId(), new BitmapCallback<Bitmap>() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					// If no bitmap loads, the paint layer is left as it was.
					if (bitmap == null) {
						return;
					}
					
					paintBitmap.eraseColor(Color.TRANSPARENT);
					paintCanvas.drawBitmap(bitmap, 0, 0, null);
					setChanged(true);
					invalidate();
				}
			});
		}
	}
	
	private void openColorPicker() {
		int[] colors;
		
		if (currentTool == MakeupTool.LIPSTICK) {
			colors = lipstickColors;
		} else if (currentTool == MakeupTool.POWDER) {
			colors = powderColors;
		} else  {
			colors = eyeShadowColors;
		}
		
		// Shows the current tool's palette. A tap stores the chosen palette entry as that tool's
		// color.
		simpleColorPicker = new LayoutDialog(getContext(), colors, true, new LayoutDialog.SelectionListener() {
			
			@Override
			public void onSelected(int index) {
				if (currentTool == MakeupTool.LIPSTICK) {
					lipstickColor = lipstickColors[index];
					colorPickerImage.setColor(lipstickColor);
				} else if (currentTool == MakeupTool.POWDER) {
					powderColor = powderColors[index];
					colorPickerImage.setColor(powderColor);
				} else if (currentTool == MakeupTool.EYE_SHADOW) {
					eyeShadowColor = eyeShadowColors[index];
					colorPickerImage.setColor(eyeShadowColor);
				}
				
				dismissSimpleColorPicker();
			}

			@Override
			public void onCancel() {
				openCustomColorPicker();
				dismissSimpleColorPicker();
			}
		});
		
		// Clearing the field on dismiss keeps dismissSimpleColorPicker from dismissing an already
		// closed dialog.
		simpleColorPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				simpleColorPicker = null;
			}
		});
		simpleColorPicker.show();
	}

	private void openCustomColorPicker() {
		int color;
		
		if (currentTool == MakeupTool.LIPSTICK) {
			color = lipstickColor;
		} else if (currentTool == MakeupTool.POWDER) {
			color = powderColor;
		} else {
			color = eyeShadowColor;
		}
			
		// Each pick updates the current tool's color and the swatch. The dialog stays open until
		// it is dismissed.
		customColorPicker = new ColorPickerDialog(getContext(),
				color, 
				new ColorPickerDialog.OnColorSelectedListener() {
	
					@Override
					public void onColorSelected(int color) {
						if (currentTool == MakeupTool.LIPSTICK) {
							lipstickColor = color;
							colorPickerImage.setColor(lipstickColor);
						} else if (currentTool == MakeupTool.POWDER) {
							powderColor = color;
							colorPickerImage.setColor(powderColor);
						} else {
							eyeShadowColor = color;
							colorPickerImage.setColor(eyeShadowColor);
						}
						
					} });	
		
		customColorPicker.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				customColorPicker = null;
	
			}
			
		});
		customColorPicker.show();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		getPluginServices().setHelpVideos(new int[]{AppResources.LayoutIds.makeupHelp},
				new String[]{"help_video_lipstick"});

		// Both layers are created at image size, and touch and draw code uses them without a null
		// check.
		strokeBitmap = createImageSizeBitmap();
		strokeCanvas = new Canvas(strokeBitmap);
		
		paintBitmap = createImageSizeBitmap();
		paintCanvas = new Canvas(paintBitmap);

		
		setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
		
		// The plugin starts in MOVE, so the first touch pans until a paint or eraser tool is
		// chosen.
		currentTool = MakeupTool.MOVE;
		
		brushHeadRenderer = new BrushRenderer(getImageWidth());
		
		updateButtons();
		colorPickerImage.setColor(lipstickColor);
	}


	@Override
	public void onStop() {
		// Closes both dialogs and drops the layers. A later onStart recreates them empty.
		dismissSimpleColorPicker();
		dismissCustomColorPicker();
		strokeCanvas = null;
		paintCanvas = null;
		strokeBitmap = null;
		paintBitmap = null;
		
		super.onStop();
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		final int action = event.getActionMasked();
		
		Matrix screenToBitmapMapping = getPluginServices().getScreenToBitmapMapping();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// MOVE only records the touch origin. No stroke state is touched.
			if (currentTool == MakeupTool.MOVE) {
				touchOrigin.x = event.getX();
				touchOrigin.y = event.getY();
			} else {
				strokePoints.clear();
				// Spacing is a quarter of the brush size in image pixels, at least 2. For example,
				// brushSize 72 at scale 2 gives 72/2/4 = 9.
				strokeSpacing = Math.max(2, (brushSize/getImageScale())/4);
				if (currentTool == MakeupTool.POWDER || currentTool == MakeupTool.LIPSTICK || currentTool == MakeupTool.EYE_SHADOW || currentTool == MakeupTool.ERASER) {
					createBrushHeadBitmap();
				}
				// Clears any leftover stroke pixels before the first dab.
				strokeBitmap.eraseColor(0);
						
				touchPointArray[0] = event.getX();
				touchPointArray[1] = event.getY();
				
				screenToBitmapMapping.mapPoints(touchPointArray);
				drawPoint(touchPointArray[0], touchPointArray[1]);
				
				// Opens a magnified preview at the screen touch point, sized by the screen brush
				// size.
				this.openDrawingPreview((int)brushSize, event.getX(), event.getY());

				invalidate();
			}
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (currentTool==MakeupTool.MOVE) {
				getPluginServices().endImageMove();
			} else {
				if (action == MotionEvent.ACTION_UP) {
					// Merges the stroke at half opacity into the paint layer, then saves the paint
					// layer as an undo state.
					paintCanvas.drawBitmap(strokeBitmap, 0, 0, overlayPaint);
								
					saveUndoState(paintBitmap);
					setChanged(true);
				} else {
					// A cancelled gesture closes the preview, and its stroke is discarded by the
					// clear below without being merged.
					closeDrawingPreview();
				}
				strokeBitmap.eraseColor(0);
				// The next ACTION_DOWN rebuilds the brush head, so a tool or color change takes
				// effect on the next stroke.
				brushHeadBitmap = null;
											
				invalidate();
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentTool ==  MakeupTool.MOVE) {
				// Pans by the delta since the previous event, then resets the origin so each move
				// adds only its own step.
				float dx = event.getX() - touchOrigin.x;
				float dy = event.getY() - touchOrigin.y;
				
				getPluginServices().moveImageTo(getImageScreenCenterX() + dx, getImageScreenCenterY() + dy, getImageScale());
				
				touchOrigin.x = event.getX();
				touchOrigin.y = event.getY();
			} else {
				// Batched intermediate samples are drawn before the current point, so fast strokes
				// follow the real finger path.
				for (int i=0; i<event.getHistorySize(); i++) {
					touchPointArray[0] = event.getHistoricalX(i);
					touchPointArray[1] = event.getHistoricalY(i);
					
					screenToBitmapMapping.mapPoints(touchPointArray);
					drawTo(touchPointArray[0], touchPointArray[1]);
				}
					
				touchPointArray[0] = event.getX();
				touchPointArray[1] = event.getY();
				
				screenToBitmapMapping.mapPoints(touchPointArray);
				drawTo(touchPointArray[0], touchPointArray[1]);
					
				invalidate();				
			}				
			break;
		default:
			return false;		
		}
		
		return true;
	}

	
	private void updateButtons() {
		lipstickButton.setChecked(currentTool == MakeupTool.LIPSTICK);
		powderButton.setChecked(currentTool == MakeupTool.POWDER);
		eyeShadowButton.setChecked(currentTool == MakeupTool.EYE_SHADOW);
		eraserButton.setChecked(currentTool == MakeupTool.ERASER);
		moveButton.setChecked(currentTool == MakeupTool.MOVE);
		
		
		// The secondary toolbar holds the color controls, so it is shown only for the three paint
		// tools.
		if (currentTool == MakeupTool.MOVE || currentTool == MakeupTool.ERASER) {
			hideSecondaryToolbar();
		} else {
			showSecondaryToolbar(secondaryToolbar, getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.secondaryToolbarHeight));
		}
	}
	
}
