package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import com.ixneren.common.android.PathData;

import geometry.Interpolation;

/**
 * An effect that draws a path, scaled and rotated between frames.
 */
public abstract class PathShapeEffect extends Alpha8Effect {

	private PathData shape;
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

	public PathShapeEffect(PathData shape, float scaleFrom, float scaleTo) {
		this(shape, scaleFrom, scaleTo, 0, 0);
	}
	
	/**
	 * @param shape the shape data.
	 * @param scaleFrom the initial value, as a portion of the larger canvas dimension.
	 * @param scaleTo the final value, as a portion of the larger canvas dimension.
	 * @param rotateFrom the initial rotation degree, in degrees
	 * @param rotateTo the final rotation degree, in degrees.
	 */
	public PathShapeEffect(PathData shape, float scaleFrom, float scaleTo, float rotateFrom, float rotateTo) {
		this.shape = shape;
		this.path = shape.toPath();
		this.scaleFrom = scaleFrom;
		this.scaleTo = scaleTo;
		this.rotateFrom = rotateFrom;
		this.rotateTo = rotateTo;
	}

	@Override
	public void init(Context context, int numFrames, int width, int height) {
		// The paint exists only between init and release, so draw must be called in that window.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.RED);
	}

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Scale is a fraction of the larger side: on 1080x1920 with scaleTo 2, the last frame uses
		// 3840.
		float sf = Math.max(w, h) * scaleFrom;
		float sl = Math.max(w, h) * scaleTo;
		// lf is the last frame index, so frame lf maps to the final scale and rotation.
		float lf = numFrames - 1;
		float currentScale = Interpolation.remap(0, lf, frame, sf, sl);
		float currentRotate = Interpolation.remap(0, lf, frame, rotateFrom, rotateTo);
		// Scale and rotate about the path origin first, then move that origin to the canvas
		// center. Another order would turn the shape around a different point.
		matrix.reset();
		matrix.postScale(currentScale, currentScale);
		matrix.postRotate(currentRotate);
    	matrix.postTranslate(w / 2, h / 2);
    	path.transform(matrix, transformedPath);
    	canvas.drawPath(transformedPath, paint);
	}
	
	@Override
	public void release() {
		paint = null;
	}
}
