package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.PathData;

import geometry.Interpolation;

/**
 * An overlay effect that draws a path, scaled and rotated between frames.
 */
public abstract class PathOverlayEffect extends OverlayEffect {

	private Path path;
	private float scaleFrom;
	private float scaleTo;
	private float rotateFrom;
	private float rotateTo;
	private Paint paint;
	/**
	 * The matrix and target path are reused on every frame to avoid allocating per frame.
	 */
	private Matrix matrix = new Matrix();
 	private Path transformedPath = new Path();

	public PathOverlayEffect(PathData shape, float scaleFrom, float scaleTo) {
		this(shape, scaleFrom, scaleTo, 0, 0);
	}
	
	/**
	 * @param shape the shape data.
	 * @param scaleFrom the initial value, as a portion of the larger canvas dimension.
	 * @param scaleTo the final value, as a portion of the larger canvas dimension.
	 * @param rotateFrom the initial rotation degree, in degrees
	 * @param rotateTo the final rotation degree, in degrees.
	 */
	public PathOverlayEffect(PathData shape, float scaleFrom, float scaleTo, float rotateFrom, float rotateTo) {
		this.path = shape.toPath();
		this.scaleFrom = scaleFrom;
		this.scaleTo = scaleTo;
		this.rotateFrom = rotateFrom;
		this.rotateTo = rotateTo;
	}


	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float sf = Math.max(w, h) * scaleFrom;
		float sl = Math.max(w, h) * scaleTo;
		// lf is the last frame index, so frame lf maps to the final scale and rotation.
		float lf = numFrames - 1;
		float currentScale = Interpolation.remap(0, lf, frame, sf, sl);
		float currentRotate = Interpolation.remap(0, lf, frame, rotateFrom, rotateTo);
		// The paint is made on the first drawn frame because createPaint needs the canvas size. It
		// is then kept, so a later size change does not rebuild it.
		if (paint == null) {
			paint = createPaint(w, h);
		}
		
		// Scale and rotate about the path origin first, then move that origin to the canvas
		// center. Another order would turn the shape around a different point.
		matrix.reset();
		matrix.postScale(currentScale, currentScale);
		matrix.postRotate(currentRotate);
    	matrix.postTranslate(w / 2, h / 2);
    	path.transform(matrix, transformedPath);
    	canvas.drawPath(transformedPath, paint);
	}
	
	/**
	 * Creates the paint used to draw the path; called once, on the first drawn frame.
	 */
	public abstract Paint createPaint(int w, int h);
}
