/*
 * Implements a clone tool that copies a soft-edged circular patch from a source marker to a
 * destination marker. onStart copies the image into workBitmap, and every edit goes into that copy
 * until applyChanges draws it back onto the image bitmap. Touch events and the seek bar move
 * markers, pan the image or change radius and opacity, and they set maskDirty. onDraw then
 * rebuilds the patch lazily through prepareMaskBitmap and previews it at the destination. Pressing
 * and releasing on the apply button calls drawClone, which stamps the patch into workBitmap in
 * bitmap coordinates and saves an undo state.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapCallback;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import geometry.FloatMath;
import geometry.LineSegment;
import geometry.MathUtil;
import geometry.PointD;

/**
 * Implementation of the clone tool.
 */
public class PluginClone extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener, View.OnClickListener {
	private static final String TAG = PluginClone.class.getSimpleName();
	private ToolSeekBar seekBar;
	private View seekBarView;

	/**
	 * Marker radius in screen pixels; zero means onStart has not yet set the size, minSize and
	 * maxSize.
	 */
	private float radius = 0;
	private int minSize;
	private int maxSize;
	/**
	 * Opacity in percent, kept between 5 and 100 by onProgressChanged and remapped to a paint
	 * alpha of 0 to 255 when drawing.
	 */
	private int opacity = 100;
	private Matrix imageMatrix = new Matrix();
	/**
	 * Scratch point, overwritten with a screen position and then mapped in place to bitmap
	 * coordinates.
	 */
	private float[] bitmapPoint = new float[2];
	/**
	 * Last touch position in screen pixels; ACTION_MOVE refreshes it after each step, so each
	 * delta is measured from the previous event, not from the press.
	 */
	private float[] touchPoint = new float[2];

	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint gradientPaint;
	private Paint bitmapPaint;
	private Paint maskPaint;
	private Paint applyButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float shadowWidth;
	private float lineWidth;
	private float touchRadius; // increase touch size, to make it easier to touch the marker
	private ToolbarTabButton sizeTab;
	private ToolbarTabButton opacityTab;
	/**
	 * Marker centers in screen pixels; only moveMarkersTo writes them, after clamping.
	 */
	private float[] sourcePoint = new float[2];
	private float[] destinationPoint = new float[2];
	/**
	 * Destination before the last apply animation; an x of -1 means none is known, and the next
	 * animation then heads to the top right.
	 */
	private float[] previousDestination = new float[2];
	private float[] animStartDestination = new float[2];
	/**
	 * Scratch objects reused by onDraw so that animation frames do not allocate.
	 */
	private PointD tmpPoint = new PointD();
	private LineSegment tmpSegment = new LineSegment();

	private static enum MarkerType {NONE, SOURCE, DESTINATION};
	/**
	 * Chosen on ACTION_DOWN and decides whether ACTION_MOVE drags a marker or pans the image.
	 */
	private MarkerType activeMarker = MarkerType.NONE;

	// drawing
	private Bitmap workBitmap;
	private Canvas workCanvas;

	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	/**
	 * Square patch of source pixels multiplied by a radial gradient, in bitmap pixels; it stays
	 * null until prepareMaskBitmap first succeeds.
	 */
	private Bitmap maskBitmap;
	/**
	 * Set by a touch or seek bar drag and cleared only by onStart and undo restore, so the preview
	 * and apply button stay visible after the finger lifts.
	 */
	private boolean touchActive = false;
	/**
	 * Asks onDraw to rebuild maskBitmap because the source, radius, image matrix or bitmap may
	 * have changed.
	 */
	private boolean maskDirty = false;

	// apply button
	private Bitmap applyButtonBitmap;
	/**
	 * Top-left corner of the apply button on screen, or -1 when no allowed spot exists and the
	 * button is hidden.
	 */
	private int applyButtonX;
	private int applyButtonY;
	/**
	 * True only when the current gesture began on the apply button; a release then applies the
	 * clone only if it is still over the button.
	 */
	private boolean pressedOnApplyButton = false;
	/**
	 * Start time of the 200 ms apply animation, or 0 when idle; while it runs, the circles are
	 * stroked twice as wide.
	 */
	private long applyAnimStart;
	private boolean indicatorAnimating = false;
	private float[] animTarget = new float[2];
	/**
	 * Dimmed alpha for the markers while idle, read from a resource in onCreate.
	 */
	private int baseAlpha;
	private long lastTouchTime;
	private long fadeStartTime;
	private boolean indicatorFading;
	private Handler handler;

	/**
	 * Set once the user has applied with the button; applyChanges then does not stamp the current
	 * patch a second time.
	 */
	private boolean cloneApplied = false;

	public PluginClone() {
	}

	/**
	 * Creates an arrow path from source to destination
	 */
	private Path createArrowPath() {
		// The line runs between the two circle edges, not between their centers, and an arrowhead
		// is drawn at its end.
		Path arrowPath = new Path();
		LineSegment segment = new LineSegment(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]);

		PointD lineStartPoint = new PointD();
		PointD lineEndPoint = new PointD();
		
		
		// Circles closer than two radii overlap, so trimming both ends would reverse the line; the
		// end stays on the destination center instead.
		if (segment.getLength() < radius * 2) {
			segment.pointAtRatio(radius, lineStartPoint, false);
			lineEndPoint.set(destinationPoint[0], destinationPoint[1]);
		} else {
			// move source and destination a bit
			segment.pointAt(radius, lineStartPoint);
			// For source (100,100), destination (400,100) and radius 50, the line runs from
			// (150,100) to (350,100).
			segment.pointAt(segment.getLength() - radius, lineEndPoint);
		}

		segment.set(lineStartPoint.x, lineStartPoint.y, lineEndPoint.x, lineEndPoint.y);

		
		arrowPath.moveTo(lineStartPoint.x, lineStartPoint.y);
		arrowPath.lineTo(lineEndPoint.x, lineEndPoint.y);

		
		// Both head strokes leave the line end at 30 degrees on either side of the shaft; their
		// length is capped at 16 dp or the shaft length, so a short arrow keeps a head no longer
		// than itself.
		float angle = segment.getAngle() - 1.5707964f;
		float arrowLength = Math.min(DensityUtils.dpToPixels(getContext(), 16), segment.getLength());
		float arrowAngle = 0.5235988f;
		arrowPath.moveTo(segment.endX + arrowLength * (float)Math.sin(angle - arrowAngle), segment.endY + arrowLength * (float)Math.cos(angle - arrowAngle));
		arrowPath.lineTo(segment.endX, segment.endY);
		arrowPath.moveTo(segment.endX + arrowLength * (float)Math.sin(angle + arrowAngle), segment.endY + arrowLength * (float)Math.cos(angle + arrowAngle));
		arrowPath.lineTo(segment.endX, segment.endY);
		
		return arrowPath;
	}

	/**
	 * Draws the apply button at the correct position (top, bottom, right or left)
	 * so it fits on the screen.
	 */
	private void drawApplyButton(Canvas canvas) {
		// The offset places the button corner on the circle at 45 degrees; with radius 100 it is
		// 70 pixels on each axis.
		int static45MountOfPixels = (int) (Math.cos(Math.PI / 4) * radius);
		int size = applyButtonBitmap.getWidth();

		int x = (int) destinationPoint[0];
		int y = (int) destinationPoint[1];

		// try bottom-right
		applyButtonX = x + static45MountOfPixels;
		applyButtonY = y + static45MountOfPixels;
		// Corners are tried clockwise from bottom-right, and the first one that passes
		// isApplyButtonPositionValid wins.
		if (!isApplyButtonPositionValid()) {
			// try top-right
			applyButtonX = x + static45MountOfPixels;
			applyButtonY = y - static45MountOfPixels - size;

			if (!isApplyButtonPositionValid()) {
				// try top-left
				applyButtonX = x - static45MountOfPixels - size;
				applyButtonY = y - static45MountOfPixels - size;

				if (!isApplyButtonPositionValid()) {
					// try bottom-left
					applyButtonX = x - static45MountOfPixels - size;
					applyButtonY = y + static45MountOfPixels;

					if (!isApplyButtonPositionValid()) {
						applyButtonX = -1; // -1 means don't draw indicator.
						applyButtonY = -1;
						return;
					}
				}
			}
		}

		// dimmed for 300ms after a touch, then fades in
		long now = System.currentTimeMillis();
		int alpha;
		// For 300 ms after a touch the button stays at baseAlpha; once the fade starts it rises
		// linearly to 255 over 300 ms, the opposite of the marker circles.
		if (now - lastTouchTime < 300) {
			alpha = baseAlpha;
		} else {
			if (indicatorFading) {
				long delta = (now - fadeStartTime);
				if (delta < 300) {
					alpha = (int) MathUtil.remap(0, 300, delta, baseAlpha, 255);
				} else {
					alpha = 255;
				}
			} else {
				alpha = 255;
			}
		}
		applyButtonPaint.setAlpha(alpha);
		canvas.drawBitmap(applyButtonBitmap, applyButtonX, applyButtonY, applyButtonPaint);
	}

	
	/**
	 * Draws the clone on the bitmap.
	 */
	private void drawClone() {
		// The patch exists only after onDraw has run with touchActive set, so before that nothing
		// is stamped.
		if (maskBitmap == null) {
			return;
		}
		srcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());

		bitmapPoint[0] = destinationPoint[0];
		bitmapPoint[1] = destinationPoint[1];
		getPluginServices().getScreenToBitmapMapping().mapPoints(bitmapPoint);

		// Screen radius divided by image scale gives bitmap pixels; at scale 0.5 a 60-pixel radius
		// covers 120 bitmap pixels.
		float scaledRadius = radius / getImageScale();
		dstRect.set(
				bitmapPoint[0] - scaledRadius, 
				bitmapPoint[1] - scaledRadius, 
				bitmapPoint[0] + scaledRadius, 
				bitmapPoint[1] + scaledRadius);

		// Maps percent to alpha: opacity 50 gives 127, opacity 100 gives 255.
		bitmapPaint.setAlpha((int) MathUtil.remap(0, 100, opacity, 0, 255));
		workCanvas.drawBitmap(maskBitmap, srcRect, dstRect, bitmapPaint);
		// Each stamp becomes its own undo step holding the whole work bitmap.
		saveUndoState(workBitmap);
		setChanged(true);
	}

	
	/**
	 * Returns true if the current position of the apply button is valid: inside the screen, and not
	 * too close to the source
	 */
	private boolean isApplyButtonPositionValid() {
		// Adding and then subtracting the half size reduces to a check that the button box lies on
		// screen above the secondary seek bar.
		int projectedApplyButtonSize = applyButtonBitmap.getWidth() / 2;
		int center1 = applyButtonX + projectedApplyButtonSize;
		int center2 = applyButtonY + projectedApplyButtonSize;

		// valid position should be within screen bounds
		boolean valid = 
			center1 - projectedApplyButtonSize >= 0 && 
			center1 + projectedApplyButtonSize <= getScreenWidth() &&
			center2 - projectedApplyButtonSize >= 0 && 
			center2 + projectedApplyButtonSize <= getScreenHeight() - seekBarView.getHeight();

		if (valid) {
			int x = (int) sourcePoint[0];
			int y = (int) sourcePoint[1];
			// The button center must also be clear of the source circle: with radius 50 and a
			// 60-pixel button, it must be more than 96 pixels from the source center.
			int minDistance = (int) ((radius + applyButtonBitmap.getWidth() / 2) * 1.2f);
			LineSegment segment = new LineSegment(x, y, center1, center2);
			valid &= segment.getLength() > minDistance;
		}
		return valid;
	}

	/**
	 * Returns true if touch point is in the apply button rectangle. 
	 */
	private boolean isInsideApplyButton() {
		// No hit is possible while the button is hidden (x of -1) or no touch is active.
		if (!touchActive || applyButtonX < 0) {
			return false;
		}
		float px = touchPoint[0];
		float py = touchPoint[1];

		return px >= applyButtonX && py >= applyButtonY && px < applyButtonX + applyButtonBitmap.getWidth() && py < applyButtonY + applyButtonBitmap.getHeight();
	}

	/**
	 * Moves the source and destination markers to the specific points, while keeping
	 * everything fully on screen
	 */
	private void moveMarkersTo(float x1, float y1, float x2, float y2) {
		// The source circle is kept wholly inside the image on screen, because its pixels are
		// copied; the destination only keeps its center inside.
		x1 = MathUtil.clamp(x1, getImageScreenLeft() + radius, getImageScreenRight() - radius);
		y1 = MathUtil.clamp(y1, getImageScreenTop() + radius, getImageScreenBottom() - radius);

		x2 = MathUtil.clamp(x2, getImageScreenLeft(), getImageScreenRight());
		y2 = MathUtil.clamp(y2, getImageScreenTop(), getImageScreenBottom());

		// Screen limits are applied second, so they win when the image extends past the screen.
		x1 = MathUtil.clamp(x1, radius, getScreenWidth() - radius);
		y1 = MathUtil.clamp(y1, radius, getScreenHeight() - radius);

		x2 = MathUtil.clamp(x2, 0, getScreenWidth());
		y2 = MathUtil.clamp(y2, 0, getScreenHeight());

		sourcePoint[0] = x1;
		sourcePoint[1] = y1;
		destinationPoint[0] = x2;
		destinationPoint[1] = y2;

		// The arrow is rebuilt on every move so the selection path follows the markers.
		setSelectionPath(createArrowPath());
	}

	/**
	 * Moves the markers to suitable points in the center of the screen
	 */
	private void moveMarkersToCenterOfScreen() {
		// Source goes to the lower-left quarter point and destination to the upper-right; on a
		// 1080 by 1920 screen that is (270,1440) and (810,480), before clamping.
		moveMarkersTo(
				getScreenWidth() / 4, 
				getScreenHeight() / 4 * 3, 
				getScreenWidth() / 4 * 3, 
				getScreenHeight() / 4);

		// Fresh positions have no earlier destination, so the next apply animation heads to the
		// top right.
		previousDestination[0] = -1;
		previousDestination[1] = -1;
	}

	/**
	 * Generates the mask bitmap, by multiplying the source with a circular gradient.
	 */
	private void prepareMaskBitmap() {
		// The flag is cleared even if building fails below, so a failed build is retried only
		// after the next change marks it dirty.
		if (!maskDirty) {
			return;
		}
		maskDirty = false;
		bitmapPoint[0] = sourcePoint[0];
		bitmapPoint[1] = sourcePoint[1];
		getPluginServices().getScreenToBitmapMapping().mapPoints(bitmapPoint);

		// The value named diameter is the radius in bitmap pixels; the patch side is twice that.
		int diameter = (int) (radius / getImageScale());
		int bitmapSize = 2 * diameter;
		int left = (int) Math.max(0, bitmapPoint[0] - diameter);
		// Near the right or bottom edge the patch shifts inward instead of shrinking, so its
		// center can drift from the source center; for a 1000-pixel-wide bitmap, a 240 patch and a
		// source x of 950, left becomes 760.
		if (left + bitmapSize > workBitmap.getWidth()) {
			left = workBitmap.getWidth() - bitmapSize;
		}
		int top = (int) Math.max(0, bitmapPoint[1] - diameter);
		if (top + bitmapSize > workBitmap.getHeight()) {
			top = workBitmap.getHeight() - bitmapSize;
		}

		// A bitmap smaller than the patch gives a negative corner; the previous maskBitmap is then
		// kept.
		if (left < 0 || top < 0 || bitmapSize <= 0 || bitmapSize <= 0) {
			return;
		}
		maskBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(maskBitmap);

		// The gradient is opaque out to 80% of the radius and fades to transparent at the edge,
		// which gives the stamp its soft rim.
		int[] gradientColors = new int[3];
		gradientColors[0] = Color.BLACK;
		gradientColors[1] = Color.BLACK;
		gradientColors[2] = Color.TRANSPARENT;
		float[] gradientStops = new float[3];
		gradientStops[0] = 0f;
		gradientStops[1] = 0.8f;
		gradientStops[2] = 1f;

		RadialGradient gradient = new RadialGradient(
				bitmapSize / 2, 
				bitmapSize / 2, 
				Math.min(bitmapSize / 2, bitmapSize / 2), 
				gradientColors, gradientStops, Shader.TileMode.CLAMP);

		gradientPaint.setShader(gradient);
		maskCanvas.drawRect(0, 0, bitmapSize, bitmapSize, gradientPaint);

		srcRect.set(left, top, left + bitmapSize, top + bitmapSize);
		dstRect.set(0, 0, bitmapSize, bitmapSize);
		
		// With SRC_IN the copied pixels keep only the gradient's alpha, so the patch is source
		// pixels with a feathered circular edge.
		maskCanvas.drawBitmap(workBitmap, srcRect, dstRect, maskPaint);
	}

	private void scheduleFadeAnimation() {
		lastTouchTime = System.currentTimeMillis();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only the callback from the latest touch starts the fade; a newer touch moves
				// lastTouchTime forward, and older callbacks then see less than 280 ms and skip.
				if (System.currentTimeMillis() - lastTouchTime >= 280) {
					startIndicatorFadeAnimation();
				}
			}
		}, 300);
	}

	/**
	 * Selects either source or destination marker, depending on how close it is to the touch point.
	 * Marks it as NONE, if the touch point is far away from any of the markers
	 */
	private void selectMarker() {
		float touchX = touchPoint[0];
		float touchY = touchPoint[1];
		float sourceDistance = PointD.distance(touchX, touchY, sourcePoint[0], sourcePoint[1]);
		float destinationDistance = PointD.distance(touchX, touchY, destinationPoint[0], destinationPoint[1]);
		// The hit area reaches touchRadius beyond the circle; when both markers are in range, the
		// nearer one wins and a tie goes to the destination.
		float highlightRadius = radius + touchRadius;
		if (sourceDistance > highlightRadius && destinationDistance > highlightRadius) {
			activeMarker = MarkerType.NONE;
		} else {
			if (sourceDistance < destinationDistance) {
				activeMarker = MarkerType.SOURCE;
			} else {
				activeMarker = MarkerType.DESTINATION;
			}			
		}
	}

	private void setPaintLine(int alpha) {
		linePaint.setColor(getContext().getResources().getColor(AppResources.ColorIds.lineColor));
		linePaint.setAlpha(alpha);
		// A thicker stroke marks the markers while the apply animation runs.
		if (applyAnimStart > 0) {
			linePaint.setStrokeWidth(lineWidth * 2);
		} else {
			linePaint.setStrokeWidth(lineWidth);
		}
	}

	private void setPaintShadow(int alpha) {
		// The shadow uses half the alpha and a wider stroke; onDraw draws it before the colored
		// line so it shows as an outline.
		linePaint.setColor(Color.BLACK);
		linePaint.setAlpha(alpha / 2);
		linePaint.setStrokeWidth(shadowWidth);
	}

	private void startIndicatorFadeAnimation() {
		indicatorFading = true;
		fadeStartTime = System.currentTimeMillis();
		invalidate();
	}

	public void applyChanges() {
		// If the user never pressed apply, the current patch is stamped before the work bitmap is
		// committed.
		if (!cloneApplied) {
			drawClone();
		}
		// The work bitmap is drawn over the image bitmap in place at the origin, so both must
		// share the same size.
		Canvas imageCanvas = new Canvas(getImageBitmap());
		imageCanvas.drawBitmap(workBitmap, 0, 0, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixneren.photosuite.editor.plugin.EditorPlugin#createToolbar()
	 */
	@Override
	public View createToolbar() {
		// One seek bar serves both tabs; the checked tab decides whether progress means size or
		// opacity.
		View toolbar = getLayoutInflater().inflate(AppResources.LayoutIds.toolbar, null);
		seekBarView = getLayoutInflater().inflate(AppResources.LayoutIds.seekBarLayout, null);
		seekBar = (ToolSeekBar)seekBarView.findViewById(AppResources.ViewIds.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(100);

		sizeTab = (ToolbarTabButton)toolbar.findViewById(AppResources.ViewIds.sizeTab);
		sizeTab.setDimmedWhenNotChecked(true);
		sizeTab.setOnClickListener(this);
		opacityTab = (ToolbarTabButton)toolbar.findViewById(AppResources.ViewIds.opacityTab);
		opacityTab.setOnClickListener(this);
		opacityTab.setDimmedWhenNotChecked(true);

		return toolbar;
	}

	@Override
	public void onClick(View v) {
		// Switching tabs moves the seek bar to the current value in its range: size maps minSize
		// to maxSize onto 0 to 100, and opacity maps 5 to 100 onto 0 to 100.
		if (v == sizeTab && !sizeTab.isChecked()) {
			sizeTab.setChecked(true);
			opacityTab.setChecked(false);
			seekBar.setProgress((int) MathUtil.remap(minSize, maxSize, radius, 0, 100));
		} else if (v == opacityTab && !opacityTab.isChecked()) {
			sizeTab.setChecked(false);
			opacityTab.setChecked(true);
			seekBar.setProgress((int) MathUtil.remap(5, 100, opacity, 0, 100));
		}
		lastTouchTime = System.currentTimeMillis();
		scheduleFadeAnimation();
	}

	@Override
	public void onCreate() {
		// The handler runs on the main looper, so fade callbacks can touch view state and call
		// invalidate.
		baseAlpha = getContext().getResources().getInteger(AppResources.IntegerIds.baseAlpha);
		handler = new Handler(Looper.getMainLooper());

		gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gradientPaint.setStyle(Paint.Style.FILL);
		gradientPaint.setColor(Color.RED);

		maskPaint = new Paint();
		// This paint keeps only destination-covered areas when drawing the source pixels into the
		// gradient mask.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		linePaint.setStyle(Paint.Style.STROKE);
		Context c = getContext();
		shadowWidth = DensityUtils.dpToPixels(c, 2.2f);
		lineWidth = DensityUtils.dpToPixels(c, 1.6f);
		touchRadius = DensityUtils.dpToPixels(c, 48);
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);

		applyButtonBitmap = BitmapFactory.decodeResource(c.getResources(), AppResources.Drawables.applyButton);
	}

	@Override
	public void onDestroy() {
		// Listeners are detached only if createToolbar created the views.
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(null);
		}
		if (sizeTab != null) {
			sizeTab.setOnClickListener(null);
		}
		if (opacityTab != null) {
			opacityTab.setOnClickListener(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// draw image
		setImageToScreenMatrix(imageMatrix);
		// The work bitmap is drawn in place of the image, since onStart turns off drawing the
		// image underneath.
		canvas.drawBitmap(workBitmap, imageMatrix, null);

		// draw mask
		if (touchActive) {
			prepareMaskBitmap();
			if (maskBitmap != null) {
				srcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
				dstRect.set(
						destinationPoint[0] - radius, 
						destinationPoint[1] - radius, 
						destinationPoint[0] + radius, 
						destinationPoint[1] + radius);

				bitmapPaint.setAlpha((int) MathUtil.remap(0, 100, opacity, 0, 255));

				canvas.save();
				// The preview is clipped to the image area, so a destination at the image edge
				// does not paint outside it.
				canvas.clipRect(getImageScreenLeft(), getImageScreenTop(), getImageScreenRight(), getImageScreenBottom());

				canvas.drawBitmap(maskBitmap, srcRect, dstRect, bitmapPaint);
				
				canvas.restore();
			}
		}

		// draw apply button / animated indicator
		if (applyAnimStart > 0) {

			// animation last 200 millis
			int deltaMillis = (int) (System.currentTimeMillis() - applyAnimStart);
			// For 200 ms after an apply, each frame moves the destination marker linearly toward
			// animTarget and requests another frame.
			if (deltaMillis < 200) {
				if (indicatorAnimating) {
					float ratio = (System.currentTimeMillis() - applyAnimStart) / 200f;

					float dx = ((animTarget[0] - previousDestination[0]) * ratio) + previousDestination[0];
					float dy = ((animTarget[1] - previousDestination[1]) * ratio) + previousDestination[1];
					moveMarkersTo(sourcePoint[0], sourcePoint[1], dx, dy);

				} else {
					// On the first frame the animation target is fixed and previousDestination
					// becomes the start point that later frames interpolate from.
					indicatorAnimating = true;
					animStartDestination[0] = destinationPoint[0];
					animStartDestination[1] = destinationPoint[1];
					if (previousDestination[0] >= 0 && (previousDestination[0] != destinationPoint[0] || previousDestination[1] != destinationPoint[1])) {
						tmpSegment.set(previousDestination[0], previousDestination[1], destinationPoint[0], destinationPoint[1]);
						
						// Short moves since the last apply continue in the same direction; longer
						// ones, or an unknown start, head up-right by 0.6 radius, so radius 50
						// moves 30 pixels right and 30 up.
						if (tmpSegment.getLength() < radius * 1.5) {
							// extend movement direction
							tmpSegment.pointAtRatio(tmpSegment.getLength() * 2, tmpPoint, false);
							animTarget[0] = tmpPoint.x;
							animTarget[1] = tmpPoint.y;
						} else {
							// too big movement, start animation again in top right
							float delta = radius * 0.6f;
							animTarget[0] = animStartDestination[0] + delta;
							animTarget[1] = animStartDestination[1] - delta;
						}
					} else {
						// start animation in top-right
						float delta = radius * 0.6f;
						animTarget[0] = animStartDestination[0] + delta;
						animTarget[1] = animStartDestination[1] - delta;
					}
					previousDestination[0] = animStartDestination[0];
					previousDestination[1] = animStartDestination[1];
				}
			} else {
				// Once the 200 ms have passed, the flags reset and the apply button shows again on
				// the next frame.
				indicatorAnimating = false;
				applyAnimStart = 0;
			}
			invalidate();
		} else {
			// The apply button shows only while a touch or drag session is active and no animation
			// runs.
			if (touchActive) {
				drawApplyButton(canvas);
			}
		}

		// draw selections
		long now = System.currentTimeMillis();
		// Circles are fully opaque for 300 ms after a touch, then fade from 255 to baseAlpha over
		// 300 ms and stay dimmed.
		int alpha = baseAlpha;
		if (indicatorFading) {
			long delta = now - fadeStartTime; 
			if (delta > 300) {
				indicatorFading = false;
			} else {
				alpha = (int) MathUtil.remap(0, 300, delta, 255, alpha);
			}
		} else {
			if (now - lastTouchTime < 300) {
				alpha = 255;
			}
		}
		// The same circles are drawn twice, shadow first and then colored line, with linePaint
		// reconfigured between passes.
		setPaintShadow(alpha);
		canvas.drawCircle(sourcePoint[0], sourcePoint[1], radius, linePaint);
		canvas.drawCircle(destinationPoint[0], destinationPoint[1], radius, linePaint);

		setPaintLine(alpha);
		canvas.drawCircle(sourcePoint[0], sourcePoint[1], radius, linePaint);
		canvas.drawCircle(destinationPoint[0], destinationPoint[1], radius, linePaint);

		// Frames are requested only while the fade runs, so an idle tool does not redraw
		// continuously.
		if (indicatorFading) {
			invalidate();
		}
	}

	@Override
	public void onImageMatrixChanged() {
		// Markers are clamped again to the moved image, and the patch is rebuilt because the
		// source now covers other bitmap pixels.
		moveMarkersTo(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]);
		maskDirty = true;
		previousDestination[0] = -1;
		previousDestination[1] = -1;

		scheduleFadeAnimation();
	}

	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
		lastTouchTime = System.currentTimeMillis();

		// Only user drags change the radius, but programmatic progress still rebuilds the arrow
		// and the patch.
		if (sizeTab.isChecked()) {
			if (fromUser) {
				// With minSize 21 and maxSize 216, progress 50 gives a radius of 118.5.
				radius = MathUtil.remap(0, 100, progress, minSize, maxSize);
			}
			setSelectionPath(createArrowPath());
			maskDirty = true;
			invalidate();
		} else if (opacityTab.isChecked()) {
			// Progress 0 gives 5% and 100 gives 100%, so the stamp never becomes fully invisible.
			opacity = FloatMath.round(MathUtil.remap(0, 100, progress, 5, 100));
			if (fromUser) {
				setSeekBarTip(seekBar, formatPercent(opacity));
			}
			invalidate();
		}
	}

	@Override
	public void onRestoreUndoState(UndoState undoState) {
		// The initial state restores the untouched image and clears the changed flag; any other
		// state is an ImageState whose bitmap comes from the cache.
		if (undoState instanceof UndoManager.InitialPluginState) {
			workBitmap.eraseColor(Color.TRANSPARENT);
			workCanvas.drawBitmap(getImageBitmap(), 0, 0, null);
			setChanged(false);
			invalidate();
		} else {
			// Loading goes through a callback; a null result is logged and leaves the work bitmap
			// unchanged.
			getBitmapFromCache(((ImageState)undoState).getBitmapId(), new BitmapCallback() {
				@Override
				public void onLoaded(Object bitmap) {
					applyBitmap((Bitmap) bitmap);
				}
				public void applyBitmap(Bitmap bitmap) {
					if (bitmap == null) {
						Logger2.logError(TAG, "Got null bitmap");
						return;
					}
					workBitmap.eraseColor(Color.TRANSPARENT);
					workCanvas.drawBitmap(bitmap, 0, 0, null);
					setChanged(true);
					invalidate();
				}
			});
		}
		// Hiding the preview and button keeps an old patch from being stamped over the restored
		// pixels.
		touchActive = false;
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new view size recenters both markers.
		moveMarkersToCenterOfScreen();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTouchCaptureMode(EditorPlugin.TouchCaptureMode.SINGLE_FINGER);
		setDrawImageBelow(false);
		cloneApplied = false;
		// A mutable copy keeps edits off the real image until applyChanges.
		workBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
		workCanvas = new Canvas(workBitmap);
		showSecondaryToolbar(seekBarView, getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.toolbarHeight));
		getPluginServices().setHelpVideos(
				new int[]{AppResources.LayoutIds.helpVideo},
				new String[]{"help_video_clone"});

		sizeTab.setChecked(true);
		opacityTab.setChecked(false);
		// Only the first start sets the size; min and max are 2% and 20% of the shorter screen
		// side, so on a 1080-wide screen 21 and 216 pixels.
		if (radius == 0) {
			int startSizeDp = 36;
			radius = (int) DensityUtils.dpToPixels(getContext(), startSizeDp);
			minSize = (int) (Math.min(getScreenHeight(), getScreenWidth()) * 0.02f);
			maxSize = (int) (Math.min(getScreenHeight(), getScreenWidth()) * 0.2f);
			moveMarkersToCenterOfScreen();
		} else {
			moveMarkersTo(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]);
		}
		// The seek bar is synced to the radius because the size tab was just checked.
		seekBar.setProgress((int) MathUtil.remap(minSize, maxSize, radius, 0, 100));
		touchActive = false;
		maskDirty = false;
		previousDestination[0] = -1;
		previousDestination[1] = -1;
		indicatorFading = false;
		scheduleFadeAnimation();
	}

	@Override
	public void onStartTrackingTouch(ToolSeekBar seekBar) {
		// Dragging the seek bar shows the preview so size and opacity changes are visible at once.
		indicatorFading = false;
		touchActive = true;
		maskDirty = true;
		lastTouchTime = System.currentTimeMillis();
		if (opacityTab.isChecked()) {
			setSeekBarTip(seekBar, formatPercent(opacity));
		}
		invalidate();
	}

	@Override
	public void onStop() {
		// Bitmaps are dropped so onStart must make a fresh copy before drawing again.
		maskBitmap = null;
		workCanvas = null;
		workBitmap = null;
		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(ToolSeekBar seekBar) {
		// After a seek bar drag the markers dim again and the tip is cleared.
		scheduleFadeAnimation();
		setTip(null);
		setChanged(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch cancels the fade and restarts the 300 ms bright period.
		indicatorFading = false;
		int action = event.getActionMasked();
		lastTouchTime = System.currentTimeMillis();
		float dx, dy;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			// A press on the apply button takes precedence over marker selection.
			if (isInsideApplyButton()) {
				pressedOnApplyButton = true;
				activeMarker = MarkerType.NONE;
			} else {
				selectMarker();
				pressedOnApplyButton = false;
			}
			touchActive = true;
			setChanged(true);
			maskDirty = true;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The delta since the last event is added to the dragged item, so the marker follows
			// the finger without jumping.
			dx = event.getX() - touchPoint[0];
			dy = event.getY() - touchPoint[1];

			switch (activeMarker) {
			// Panning moves the image; the markers are then clamped again to its new screen
			// bounds.
			case NONE:
				getPluginServices().moveImageTo(
						getImageScreenCenterX() + dx, 
						getImageScreenCenterY() + dy, 
						getImageScale()); // move image
				moveMarkersTo(
						sourcePoint[0], 
						sourcePoint[1], 
						destinationPoint[0], 
						destinationPoint[1]);
				break;
			case SOURCE:
				moveMarkersTo(
						sourcePoint[0] + dx, 
						sourcePoint[1] + dy, 
						destinationPoint[0], 
						destinationPoint[1]);
				break;
			// Any marker other than NONE or SOURCE is the destination.
			default:
				moveMarkersTo(
						sourcePoint[0], 
						sourcePoint[1], 
						destinationPoint[0] + dx, 
						destinationPoint[1] + dy);
				break;
			}
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			maskDirty = true;
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The release position is stored so isInsideApplyButton checks where the finger
			// lifted.
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			// apply the clone when the touch started and ended on the apply button
			if (action == MotionEvent.ACTION_UP && pressedOnApplyButton && isInsideApplyButton()) {
				drawClone();
				cloneApplied = true;
				// Starting the timer makes onDraw run the 200 ms marker animation.
				applyAnimStart = System.currentTimeMillis();
			} else if (activeMarker == MarkerType.NONE) {
				// A pan gesture ends the image move; an apply release skips this step.
				getPluginServices().endImageMove();
			}
			scheduleFadeAnimation();
			pressedOnApplyButton = false;
			invalidate();
			return true;
		}

		// Other actions, such as extra pointers, are not consumed.
		return false;
	}
}
