/*
 * A brush tool that whitens parts of the image. In whiten and clear modes, touch stamps blurred
 * circles along the finger path into an image-sized stroke bitmap; in clear mode the stamps carry
 * the image's own pixels. On release the stroke is blended into a second image-sized bitmap that
 * holds all finished strokes, and an undo state is saved from it; on cancel the stroke is dropped.
 * Move mode pans the image instead. onStart creates both bitmaps and must run before touch or
 * drawing, onStop drops them, and applyChanges writes the finished strokes into the image.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import app.util.BitmapCallback;
import geometry.PointD;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

public class PluginWhiten extends EditorPlugin implements Proguard.KeepMethods {
	private enum WhitenMode {
		WHITEN, CLEAR, MOVE
	}

	/**
	 * Holds only the stroke in progress; it is cleared on each press and after each release or
	 * cancel.
	 */
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;

	/**
	 * Accumulates finished strokes; this is what undo saves and restores and what applyChanges
	 * paints onto the image.
	 */
	private Bitmap whitenBitmap;
	private Canvas whitenCanvas;

	private Paint drawPaint;
	private Paint overlayPaint;
	private Paint erasePaint;
	private float stepSize;
	private float[] pointBuffer;
	private float brushRadius;

	private ToolbarTabButton whitenButton;
	private ToolbarTabButton clearButton;
	private ToolbarTabButton moveButton;
	private Matrix matrix;

	/**
	 * lastTouch is used only in move mode; lastX and lastY hold the screen position of the last
	 * stamp in the drawing modes.
	 */
	private PointD lastTouch;
	private float lastX;
	private float lastY;

	private WhitenMode mode;

	public PluginWhiten() {
		matrix = new Matrix();
		pointBuffer = new float[2];
		lastTouch = new PointD();
	}

	/**
	 * Maps the screen point into bitmap coordinates and divides the radius by the image scale, so
	 * the brush keeps a constant size on screen: brushRadius 48 at scale 2 gives a 24 px bitmap
	 * radius with a blur of 7.2.
	 */
	private void drawPoint(float x, float y) {
		// Before onStart or after onStop there is no canvas to draw into.
		if (strokeCanvas == null) {
			return;
		}

		pointBuffer[0] = x;
		pointBuffer[1] = y;
		getPluginServices().getScreenToBitmapMapping().mapPoints(pointBuffer);

		float bitmapRadius = brushRadius / getImageScale();
		drawPaint.setMaskFilter(new BlurMaskFilter(bitmapRadius * .3f,
				BlurMaskFilter.Blur.INNER));

		if (mode == WhitenMode.CLEAR) {
			erase(pointBuffer[0], pointBuffer[1]);
		} else {
			strokeCanvas.drawCircle(pointBuffer[0], pointBuffer[1],
					bitmapRadius, drawPaint);
		}
		lastX = x;
		lastY = y;
	}

	/**
	 * Fills the gap since the last stamp with evenly spaced stamps a quarter of the brush radius
	 * apart (at least 1 px). With a brush of 48 the step is 12; a 30 px move gives
	 * (int)(30/12+0.5)=3 stamps 10 px apart. A move shorter than one step returns false without
	 * stamping and leaves lastX and lastY alone, so small moves add up.
	 */
	private boolean drawTo(float x, float y) {
		float dx = x - lastX;
		float dy = y - lastY;
		float squaredDistance = dx * dx + dy * dy;
		stepSize = Math.max(1, brushRadius / 4.0f);
		if (squaredDistance < stepSize * stepSize) {
			return false;
		}

		int steps = (int) (Math.sqrt(squaredDistance) / stepSize + 0.5);

		float stepDx = dx / (float) steps;
		float stepDy = dy / (float) steps;

		for (int i = 0; i < steps; i++) {
			// drawPoint updates lastX and lastY, so each pass advances one step from the previous
			// stamp.
			drawPoint(lastX + stepDx, lastY + stepDy);
		}

		return true;
	}

	/**
	 * Paints the original image pixels through a clamped shader at three quarters of the brush
	 * radius and low alpha; once the stroke is committed, these pixels partly cover earlier
	 * whitening.
	 */
	private void erase(float pointX, float pointY) {
		BitmapShader shader = new BitmapShader(getImageBitmap(),
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		erasePaint.setShader(shader);

		float bitmapRadius = brushRadius / getImageScale() * .75f;
		erasePaint.setMaskFilter(new BlurMaskFilter(bitmapRadius * .3f,
				BlurMaskFilter.Blur.NORMAL));

		strokeCanvas.drawCircle(pointX, pointY, bitmapRadius, erasePaint);
	}

	/**
	 * Needs the toolbar buttons, so createToolbar must have run first.
	 */
	private void setMode(WhitenMode mode) {
		this.mode = mode;

		whitenButton.setChecked((mode == WhitenMode.WHITEN));
		clearButton.setChecked((mode == WhitenMode.CLEAR));
		moveButton.setChecked((mode == WhitenMode.MOVE));
	}

	/**
	 * Draws at the origin because the whiten bitmap has the same size as the image.
	 */
	public void applyChanges() {
		Bitmap bitmap = getImageBitmap();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(whitenBitmap, 0, 0, null);
	}

	@Override
	public View createToolbar() {
		View view = getLayoutInflater().inflate(
				AppResources.LayoutIds.whitenToolbar, null);
		whitenButton = (ToolbarTabButton) view
				.findViewById(AppResources.ViewIds.whitenButton);
		whitenButton.setDimmedWhenNotChecked(true);
		whitenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(WhitenMode.WHITEN);
			}
		});

		clearButton = (ToolbarTabButton) view
				.findViewById(AppResources.ViewIds.clearButton);
		clearButton.setDimmedWhenNotChecked(true);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(WhitenMode.CLEAR);
			}
		});

		moveButton = (ToolbarTabButton) view
				.findViewById(AppResources.ViewIds.moveButton);
		moveButton.setDimmedWhenNotChecked(true);
		moveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(WhitenMode.MOVE);
			}
		});
		return view;
	}

	@Override
	public void drawPreviewBitmap(float borderTop, float borderLeft, Canvas c) {
		// Offsets by the two border arguments, scales to screen size, then centres on the canvas.
		matrix.reset();
		matrix.postTranslate(-borderTop, -borderLeft);
		matrix.postScale(getImageScale(), getImageScale());
		matrix.postTranslate(c.getWidth() / 2, c.getHeight() / 2);
		c.drawBitmap(getImageBitmap(), matrix, null);

		// Same layer order as onDraw: finished whitening, then the live stroke at half alpha.
		c.drawBitmap(whitenBitmap, matrix, null);
		c.drawBitmap(strokeBitmap, matrix, overlayPaint);
	}

	@Override
	public boolean hasChanges() {
		return super.hasChanges();
	}

	@Override
	public void onCreate() {
		Context context = getContext();

		drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A very low alpha, so overlapping stamps build up gradually.
		drawPaint.setColor(0x05FFFFF0);
		overlayPaint = new Paint();
		overlayPaint.setAlpha(128);

		erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		erasePaint.setAlpha(64);

		// Cast to int, so the radius is a whole number of pixels.
		brushRadius = (int) DensityUtils.dpToPx(context, 24);
	}

	@Override
	public void onDestroy() {
		if (whitenButton != null) {
			whitenButton.setOnClickListener(null);
		}
		if (clearButton != null) {
			clearButton.setOnClickListener(null);
		}
		if (moveButton != null) {
			moveButton.setOnClickListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDraw(Canvas c) {
		setImageToScreenMatrix(matrix);
		c.drawBitmap(whitenBitmap, matrix, null);
		c.drawBitmap(strokeBitmap, matrix, overlayPaint);
	}

	@Override
	public void onRestoreUndoState(UndoState state) {

		// The initial state clears all whitening and marks the plugin unchanged.
		if (state instanceof UndoManager.InitialPluginState) {
			whitenBitmap.eraseColor(Color.TRANSPARENT);
			setChanged(false);
			invalidate();
			return;
		}

		ImageState imageState = (ImageState) state;

		// Other states load their bitmap from the cache through a callback; a null result leaves
		// the current whitening in place.
		getBitmapFromCache(imageState.getBitmapId(),
				new BitmapCallback<Bitmap>() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						if (bitmap == null) {
							return;
						}

						whitenBitmap.eraseColor(Color.TRANSPARENT);
						whitenCanvas.drawBitmap(bitmap, 0, 0, null);

						setChanged(true);
						invalidate();
					};
				});
	}

	@Override
	public void onStart() {
		super.onStart();

		getPluginServices().setHelpVideos(
				new int[] { AppResources.LayoutIds.whitenHelp },
				new String[] { "help_video_whiten" });
		// Starts in move mode, so the first touches pan rather than paint.
		setMode(WhitenMode.MOVE);

		strokeBitmap = createImageSizeBitmap();
		strokeCanvas = new Canvas(strokeBitmap);

		whitenBitmap = createImageSizeBitmap();
		whitenCanvas = new Canvas(whitenBitmap);

		setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
	}

	@Override
	public void onStop() {
		strokeCanvas = null;
		whitenCanvas = null;
		strokeBitmap = null;
		whitenBitmap = null;

		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mode == WhitenMode.MOVE) {
				lastTouch.x = event.getX();
				lastTouch.y = event.getY();

			} else {
				// Each stroke starts from an empty stroke bitmap.
				strokeBitmap.eraseColor(Color.TRANSPARENT);

				drawPoint(event.getX(), event.getY());
				openDrawingPreview((int) brushRadius, event.getX(),
						event.getY());

				invalidate();
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mode == WhitenMode.MOVE) {
				float dx = event.getX() - lastTouch.x;
				float dy = event.getY() - lastTouch.y;
				getPluginServices().moveImageTo(
						getImageScreenCenterX() + dx,
						getImageScreenCenterY() + dy, getImageScale());
				lastTouch.x = event.getX();
				lastTouch.y = event.getY();
			} else {
				// deal with historical points
				for (int i = 0; i < event.getHistorySize(); i++) {
					// Historical samples are fed in order, so a fast swipe leaves no gaps between
					// stamps.
					float x = event.getHistoricalX(i);
					float y = event.getHistoricalY(i);

					drawTo(x, y);
				}
				drawTo(event.getX(), event.getY());

				invalidate();
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode == WhitenMode.MOVE) {
				getPluginServices().endImageMove();
			} else {
				if (action == MotionEvent.ACTION_UP) {
					// Commits the stroke with the same half-alpha paint used to preview it, so the
					// result matches what was shown, and then saves it for undo.
					whitenCanvas.drawBitmap(strokeBitmap, 0, 0, overlayPaint);
					saveUndoState(whitenBitmap);
					setChanged(true);
				} else {
					// A cancelled stroke is thrown away and the drawing preview closed.
					closeDrawingPreview();
				}

				strokeBitmap.eraseColor(Color.TRANSPARENT);
				invalidate();
			}

			return true;
		default:
			return false;
		}
	}
}
