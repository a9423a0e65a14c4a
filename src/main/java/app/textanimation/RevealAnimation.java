/*
 * Draws a title whose colored bar sweeps across the text area while the text appears, both as a
 * still preview and as timed layers on a video timeline. computeLayout fits a font and bitmap size
 * to the title measured at 30 px, renderText draws the lines into a bitmap of that size, and
 * computeScale picks the fraction of the frame width the bitmap spans. drawPreview runs these
 * three in order on a canvas. addAnimatedLayer computes the layout up front for positions and
 * aspect ratio, defers the text rendering to a lazy MediaSource, and keys the bar, clips and text
 * to one shared phase schedule.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import app.imaging.LoadError;

class RevealAnimation extends SlideEffect {
	private final static Interpolator interpolator = new DecelerateInterpolator();

	public RevealAnimation(int id) {
		super("reveal", id);
	}

	/**
	 * Fits the widest line and the total line height into 90% of maxTextSize across and 90% of
	 * maxTextSize/aspectRatio down, then pads by 8% and 5%. E.g. two lines, widest 300 px,
	 * maxTextSize 1000, aspectRatio 1.5: scaleX = 900/300 = 3, scaleY = 900/1.5/60 = 10, so scale
	 * 3, fontSize 90, width 972, height 189.
	 */
	private RevealLayout computeLayout(Context context, EffectContext effectContext, float aspectRatio, int maxTextSize) {
		float fontSize = 30f;
		String[] lines = splitLines(effectContext.getTitle());
		Paint paint = createEffectPaint(context, effectContext, fontSize);
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, com.ixneren.common.android.TextLayout.measureTextWidth(line, paint));
		}

		float textHeight = fontSize * lines.length;
		float margin = 0.9f;
		float scaleX = maxTextSize*margin / textWidth;
		float scaleY = maxTextSize*margin / aspectRatio / textHeight;
		float scale = Math.min(scaleX, scaleY);
		
		RevealLayout layout = new RevealLayout();
		layout.fontSize = fontSize * scale;
		layout.width = (int) (textWidth * scale * 1.08f);
		layout.height = (int) (textHeight * scale * 1.05f);

		return layout;
	}

	/**
	 * Starts at 0.8 of the frame width in portrait or 0.6 from aspectRatio 1 up. eh is the
	 * resulting text height and ew is 0.8 of the frame height, both in frame-width units; if eh is
	 * larger, scale shrinks by ew/eh. For 972×189 at 1.5, eh = 0.6·189/972 ≈ 0.117 and ew ≈ 0.533,
	 * so 0.6 stands.
	 */
	private static float computeScale(float aspectRatio, RevealLayout layout) {
		boolean isLandscape = aspectRatio >= 1;
		
		float scale = 0.8f;
		if (isLandscape) {
			scale = 0.6f;
		}

		// shrink further if the scaled text would be taller than the screen allows
		float eh = scale / layout.width * layout.height;
		float ar = ((float)1)/aspectRatio;
		float ew = ar*0.8f;

		if (ew < eh) {
			scale *= ew/eh;
		}

		return scale;
	}


	private Bitmap renderText(Context context, EffectContext effectContext, float aspectRatio, RevealLayout layout) {
		Paint paint = createEffectPaint(context, effectContext, layout.fontSize);
		String[] lines = splitLines(effectContext.getTitle());
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, com.ixneren.common.android.TextLayout.measureTextWidth(line, paint));
		}

		Bitmap bitmap = createBitmap(layout.width, layout.height);
		Canvas c = new Canvas(bitmap);
		// The first baseline is lifted half of (lines − 1) font heights from the centered
		// single-line baseline, and each line drops one fontSize, so the block centers as a whole;
		// three lines lift it by one fontSize.
		float top = com.ixneren.common.android.TextLayout.getAlignedY(0, layout.height, VerticalAlign.CENTER, paint) - 0.5f*(lines.length - 1)*layout.fontSize;
		for (String line : lines) {
			float left = com.ixneren.common.android.TextLayout.getAlignedX(0, layout.width, HorizontalAlign.CENTER, paint, line);
			c.drawText(line, left, top, paint);
			top += layout.fontSize;
		}

		return bitmap;
	}

	@Override
	public void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
		float aspectRatio = ((float) canvas.getWidth()) / (canvas.getHeight());

		RevealLayout layout = computeLayout(context, effectContext, aspectRatio, canvas.getWidth());
		Bitmap bitmap = renderText(context, effectContext, aspectRatio, layout);
		float scale = computeScale(aspectRatio, layout);
		
		// The post calls apply in order: move the bitmap's center to the origin, scale so its
		// width becomes scale times the canvas width, then move it to the canvas center.
		Matrix m = new Matrix();
		m.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
		scale = scale * canvas.getWidth() / bitmap.getWidth();
		m.postScale(scale, scale);
		m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, m, paint);
		
		// Bounds use the same scale, so the bar lies exactly along the drawn bitmap's bottom edge.
		float scaledWidth = bitmap.getWidth() * scale;
		float scaledHeight = bitmap.getHeight() * scale;
		float left = (canvas.getWidth() - scaledWidth)/2;
		float top = (canvas.getHeight() - scaledHeight)/2;
		float bottom = top + scaledHeight;
		
		paint.setColor(getColor(effectContext));
		paint.setStrokeWidth(0.015f*canvas.getHeight());
		canvas.drawLine(left, bottom, left + scaledWidth, bottom, paint);
	}

	@Override
	public void addAnimatedLayer(final Context context, VideoTimeline videoTimeline, int startFrame, int lengthInFrames, final EffectContext effectContext) {
		final float aspectRatio = videoTimeline.getAspectRatio();

		RevealLayout layout = computeLayout(context, effectContext, aspectRatio, (int) (0.8f*getMaxTextureSize()));
		
		MediaSource textSource = new MediaSource() {
			private Bitmap bitmap;
			
			@Override
			public Bitmap getBitmap() {
				return bitmap;
			}

			@Override
			public String getKey() {
				return String.valueOf(hashCode());
			}
			
			@Override
			public boolean isLoaded() {
				return bitmap != null;
			}
			
			// Renders once at 80% of the requested width and caches until release. An
			// OutOfMemoryError is recorded through setError and null is returned, so a later call
			// tries again.
			@Override
			public Bitmap loadBitmap(Context context, int approximateWidth, int approximateHeight) {
				if (bitmap == null) {
					try {
						RevealLayout textLayout = computeLayout(context, effectContext, aspectRatio, (int) (0.8f*approximateWidth));
						bitmap = renderText(context, effectContext, aspectRatio, textLayout);
					} catch (OutOfMemoryError e) {
						setError(LoadError.OUT_OF_MEMORY);
					}
				}
				
				return bitmap;
			}
			
			@Override
			public float getAspectRatio(Context context) {
				return (float)layout.width / (float)layout.height;
			}
			
			@Override
			public void release(Context context) {
				bitmap = null;
			}
		};
		
		float scale = computeScale(aspectRatio, layout);
		float accentScale = 0.025f*scale;
		
		// r is the text height in frame-width units, about 0.117 in the example above. The bar
		// rests at y = r and sweeps to top = −r.
		float r = scale/layout.width * layout.height;

		float top = -r;
		
		// For a 3000-frame element: inFrames = min(500, 540) = 500, each sweep min(600, 600) =
		// 600, outFrames = min(300, 450) = 300. Beyond 4000 frames the schedule stays fixed.
		int transitionMillis = Math.min(lengthInFrames, 4000);
		int inFrames = Math.min(500, (int) (0.18f*transitionMillis));
		int lineGrowInFrames = Math.min(600, (int) (0.20f*transitionMillis));
		int lineGrowOutFrames = Math.min(600, (int) (0.20f*transitionMillis));
		int outFrames = Math.min(300, (int) (0.15f*transitionMillis));
		
		
		// An 8×8 bitmap filled with the effect color, stretched by the layer scales; accentScale
		// makes it 2.5% as thick as the text scale.
		Bitmap accentBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		accentBitmap.eraseColor(getColor(effectContext));
		TimelineLayer accentLayer = videoTimeline.addBitmapClip(accentBitmap, startFrame, transitionMillis);
		accentLayer.setScaleX(scale);
		accentLayer.setUniformScale(accentScale);
		accentLayer.setPosition(0, r);
		
		// Width opens from 0 during inFrames and closes to 0 during the last outFrames, while
		// thickness starts and ends at four times its resting value.
		accentLayer.animateScaleX(startFrame, 0);
		accentLayer.animateScaleX(startFrame + inFrames, scale, interpolator);
		accentLayer.animateScaleX(startFrame + transitionMillis - outFrames, scale);
		accentLayer.animateScaleX(startFrame + transitionMillis, 0, interpolator);

		
		accentLayer.animateScaleY(startFrame, 4*accentScale);
		accentLayer.animateScaleY(startFrame + inFrames, accentScale);
		accentLayer.animateScaleY(startFrame + transitionMillis - outFrames, accentScale);
		accentLayer.animateScaleY(startFrame + transitionMillis, 4*accentScale);
		
		accentLayer.animatePosition(startFrame, 0, r);
		accentLayer.animatePosition(startFrame + inFrames, 0, r);
		accentLayer.animatePosition(startFrame + inFrames + lineGrowInFrames, 0, top, interpolator);
		accentLayer.animatePosition(startFrame + transitionMillis - lineGrowOutFrames - outFrames, 0, top);
		accentLayer.animatePosition(startFrame + transitionMillis - outFrames, 0, r, interpolator);
		accentLayer.animatePosition(startFrame + transitionMillis, 0, r);
		
		// Matches the bar's sweep: this clip's vertical scale grows from 0 to 2r·aspectRatio
		// anchored at y = r, and fadingAfer below shrinks it back during the return sweep.
		TimelineLayer growingBehind = videoTimeline.addMovieClipAtEnd(startFrame + inFrames, lineGrowInFrames);
		growingBehind.setScaleX(1);
		growingBehind.animateScaleY(startFrame + inFrames, 0);
		growingBehind.animateScaleY(startFrame + inFrames + lineGrowInFrames, 2*r*aspectRatio, interpolator);
		growingBehind.setPosition(0, r);
		
		TimelineLayer fadingAfer = videoTimeline.addMovieClipAtEnd(startFrame + transitionMillis - outFrames - lineGrowOutFrames, lineGrowOutFrames);
		fadingAfer.setScaleX(1);
		fadingAfer.animateScaleY(startFrame + transitionMillis - outFrames - lineGrowOutFrames, 2*r*aspectRatio);
		fadingAfer.animateScaleY(startFrame + transitionMillis - outFrames, 0, interpolator);
		fadingAfer.setPosition(0, r);
		
		VideoObject textLayer = videoTimeline.addSourceClip(textSource, startFrame + inFrames, transitionMillis - inFrames - outFrames);
		textLayer.setScaleX(scale);
		textLayer.markReady();

		videoTimeline.addColorClipAtEnd(startFrame, transitionMillis);
	}

	private static class RevealLayout {
		private int width;
		private int height;
		private float fontSize;
	}
}
