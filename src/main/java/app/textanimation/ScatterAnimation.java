/*
 * Shows a title as pixels that jitter apart or gather, followed by the plain text.
 * ScatterFrameRenderer renders the title into a frame-sized bitmap, then moves its pixels step by
 * step, storing the frames side by side in one strip. The zoom clip plays that strip through an
 * index table, and near its end a lazily rendered text bitmap fades in. computeLayout, renderText
 * and computeScale are shared by the preview, the text source and the frame renderer, so all three
 * place the text alike.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TileIndexer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

import app.imaging.LoadError;
import canvas.effects.ArgbEffect;
import canvas.effects.EffectBuilder;
import geometry.FloatMath;

class ScatterAnimation extends SlideEffect {

	public ScatterAnimation(int id) {
		super("scatter", id);
	}

	private static class ScatterLayout {
		private int width;
		private int height;
		private float fontSize;
	}

	/**
	 * Fits the text measured at 30 px into 90% of maxTextSize across and 90% of
	 * maxTextSize/aspectRatio down, then pads the bitmap by 8% in width and 5% in height.
	 */
	private ScatterLayout computeLayout(Context context, EffectContext effectContext, float aspectRatio, int maxTextSize) {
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
		
		ScatterLayout layout = new ScatterLayout();
		layout.fontSize = fontSize * scale;
		layout.width = (int) (textWidth * scale * 1.08f);
		layout.height = (int) (textHeight * scale * 1.05f);

		return layout;
	}

	/**
	 * Spans 0.9 of the frame width in portrait or 0.8 in landscape, and shrinks if the text would
	 * exceed 0.8 of the frame height. At aspectRatio 0.5625 with a 972×189 layout, eh =
	 * 0.9·189/972 ≈ 0.175 against ew ≈ 1.42, so 0.9 stands.
	 */
	private static float computeScale(float aspectRatio, ScatterLayout layout) {
		boolean isLandscape = aspectRatio >= 1;
		
		float scale = 0.9f;
		if (isLandscape) {
			scale = 0.8f;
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

	private Bitmap renderText(Context context, EffectContext effectContext, ScatterLayout layout) {
		Paint paint = createEffectPaint(context, effectContext, layout.fontSize);
		String[] lines = splitLines(effectContext.getTitle());
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, com.ixneren.common.android.TextLayout.measureTextWidth(line, paint));
		}

		Bitmap bitmap = createBitmap(layout.width, layout.height);
		Canvas c = new Canvas(bitmap);
		// Lifts the first baseline by half of (lines − 1) font heights, so the whole block centers
		// vertically.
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

		ScatterLayout layout = computeLayout(context, effectContext, aspectRatio, canvas.getWidth());
		Bitmap bitmap = renderText(context, effectContext, layout);
		float scale = computeScale(aspectRatio, layout);
		
		Matrix m = new Matrix();
		m.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
		scale = scale * canvas.getWidth() / bitmap.getWidth();
		m.postScale(scale, scale);
		m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		
		canvas.drawBitmap(bitmap, m, paint);
		
		// The preview hints at the motion with 100 dots inside the central half of the canvas,
		// each with a radius of 1% of the shorter side.
		int scatterLeft = (int) (0.25f * canvas.getWidth());
		int scatterRight = (int) (0.75f * canvas.getWidth());
		int scatterTop = (int) (0.25f * canvas.getHeight());
		int scatterBottom = (int) (0.75f * canvas.getHeight());
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float dotRadius = Math.min(canvas.getWidth(), canvas.getHeight())*0.01f;
        paint.setColor(getColor(effectContext));
		Random random = effectContext.getRandom();
		for (int i=0; i < 100; i++) {
			int dotX = (int) FloatMath.remap(0f, 1f, random.nextFloat(), scatterLeft, scatterRight);
			int dotY = (int) FloatMath.remap(0f, 1f, random.nextFloat(), scatterTop, scatterBottom);
			
			canvas.drawCircle(dotX, dotY, dotRadius, paint);
		}
	}

	@Override
	public void addAnimatedLayer(final Context context, VideoTimeline videoTimeline, int startFrame, int lengthInFrames, final EffectContext effectContext) {
		final float aspectRatio = videoTimeline.getAspectRatio();

		ScatterLayout layout = computeLayout(context, effectContext, aspectRatio, (int) (0.8f*getMaxTextureSize()));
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
			
			@Override
			public Bitmap loadBitmap(Context context, int approximateWidth, int approximateHeight) {
				// Only the rendering is guarded. An OutOfMemoryError there is recorded through
				// setError and null is returned, so a later call retries.
				if (bitmap == null) {
					ScatterLayout textLayout = computeLayout(context, effectContext, aspectRatio, (int) (0.8f*approximateWidth));
					try {
						bitmap = renderText(context, effectContext, textLayout);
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
		
		// For 2000 frames, zoom lasts 1500 and fade 200. The text then runs from start + 1300 for
		// 700 frames, ending with the element and overlapping the zoom's last 200 frames.
		int zoomFrames = (int) FloatMath.min(0.75f*lengthInFrames, 3000);
		int fadeFrames = (int) FloatMath.min(0.1f*lengthInFrames, 250);

		int textStartFrame = startFrame + zoomFrames - fadeFrames;
		VideoObject textLayer = videoTimeline.addSourceClip(textSource, textStartFrame, lengthInFrames - zoomFrames + fadeFrames);
		textLayer.setScaleX(scale);
		textLayer.setAlphaRange(0, 1);
		textLayer.markReady();
		textLayer.animateAlpha(textStartFrame + fadeFrames, 1);
		
		int scatterWidth = 800;
		int scatterHeight = 800;

		ScatterFrameRenderer frameRenderer = new ScatterFrameRenderer(effectContext);

		TileIndexer zoomLayer = videoTimeline.addImageClip(EffectBuilder.renderEffect(40, frameRenderer, scatterWidth, scatterHeight, aspectRatio), startFrame, zoomFrames);
		// 58 entries: three 0,1,2,1 wobbles (12), frames 0 to 39 in order (40), then frame 39 held
		// six times (6), spread over zoomFrames.
		int[] zoomArray = new int[58];
		int r = 0;
        for (int i = 0; i < 3; i++) {
        	zoomArray[r++] = 0;
        	zoomArray[r++] = 1;
        	zoomArray[r++] = 2;
        	zoomArray[r++] = 1;
        }
        for (int i = 0; i < 40; i++) {
        	zoomArray[r++] = i;
        }
        for (int i = 0; i < 6; i++) {
        	zoomArray[r++] = 39;
        }
        zoomLayer.setArrayMapper(zoomArray, zoomFrames);
        zoomLayer.markReady();
        zoomLayer.setScaleX(1);
        zoomLayer.setAlphaRange(1, 0);
		zoomLayer.animateAlpha(textStartFrame, 1);
	}
	
	/**
	 * init must run before draw: it fills frameBitmap with every frame side by side, draw only
	 * reads from it, and release drops it.
	 */
	private class ScatterFrameRenderer extends ArgbEffect {
		private Bitmap frameBitmap;
		private EffectContext input;
		private Random random;
		private int frameWidth;

		ScatterFrameRenderer(EffectContext input) {
			this.input = input; 
		}
		
		@Override
		public void draw(Context context, Canvas canvas, int frameIndex, int frameCount) {
			// init stores frame k at x = (40 − k − 1)·width, filling the strip from the right,
			// while draw reads index n at n·width. With 40 frames, index 0 therefore shows the
			// most moved frame and index 39 the first, unmoved one.
			int dx = frameIndex*frameWidth;
			canvas.drawBitmap(frameBitmap, -dx, 0, null);
		}

		@Override
		public void init(Context context, int framesCount, int width, int height) {
			frameWidth = width;
			
			float aspectRatio = ((float) width) / height;
			ScatterLayout layout = computeLayout(context, input, aspectRatio, width);
			Bitmap textBitmapBig = renderText(context, input, layout);
			
			Bitmap textBitmap = createBitmap(width, height);
			Matrix m = new Matrix();
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			
			m.postTranslate(-0.5f*textBitmapBig.getWidth(), -0.5f*textBitmapBig.getHeight());
			// Scales the large text bitmap to computeScale's fraction of the width, centered, as
			// in the preview.
			float scale = computeScale(aspectRatio, layout)/textBitmapBig.getWidth() * width;
			m.postScale(scale, scale);
			m.postTranslate(0.5f*width, 0.5f*height);
			
			Canvas c = new Canvas(textBitmap);
			c.drawBitmap(textBitmapBig, m, p);
			
			
			// Holds the current pixels between frames. Each frame jitters the previous result, so
			// displacement accumulates.
			int[] scatterPixels = new int[width*height];
			textBitmap.getPixels(scatterPixels, 0, width, 0, 0, width, height);
			int fadeFrame = 0;

			int[] blankPixels = new int[scatterPixels.length];
			
			textBitmap = createBitmap(width, height);
		
			
			int scatterMax = 4;
			// Unseeded, so each init produces a different scatter.
			random = new Random();
			
			frameBitmap = createBitmap(width*40, height);
			c = new Canvas(frameBitmap);

			int[] targetPixels = new int[scatterPixels.length];
			for (int nextFrame=0; nextFrame < framesCount; nextFrame++) {
				// every frame starts from an empty target
				System.arraycopy(blankPixels, 0, targetPixels, 0, targetPixels.length);
				
				for (int y = 0, i = 0; y < height; y++) {
					for (int x = 0; x < width; x++, i++) {
						
						int pixel = scatterPixels[i];
						// On frame 0 only, pixels with alpha below 100 are dropped and the rest
						// are made opaque. Frame 0 itself is not moved, so it shows the text as
						// is.
						if (nextFrame == fadeFrame && pixel != 0) {
							// get rid of faintly shadowed pixels
							if (Color.alpha(pixel) < 100) {
								pixel = 0;
							} else {
								pixel |= 0xFF000000;
							}
						}
						
						if (pixel != 0) {
							int targetX = x;
							int targetY = y;
							
							if (nextFrame > 0) {
								float t = nextFrame;
								// The jitter range grows with the frame index, mapped from 0 to 40
								// onto 0.6 to 4 pixels. Offsets are rounded and then clamped to
								// the bitmap.
								float scatterRange = FloatMath.remap(0, 40, t, 0.6f, scatterMax);
								targetX += FloatMath.round(FloatMath.remap(0, 1, random.nextFloat(), -scatterRange, scatterRange));
								targetY += FloatMath.round(FloatMath.remap(0, 1, random.nextFloat(), -scatterRange, scatterRange));
							}
							
							targetX = FloatMath.clampInt(targetX, 0, width - 1);
							targetY = FloatMath.clampInt(targetY, 0, height - 1);
							
							// A moved pixel takes its target only if no pixel has claimed it this
							// frame; otherwise it is written back at its own index.
							if (targetX == x && targetY == y) {
								targetPixels[i] = pixel;
							} else {
	
								int ti = targetY*width + targetX;
								if (targetPixels[ti] == 0) {
									targetPixels[ti] = pixel;
								} else {
									targetPixels[i] = pixel;
								}
							}
						}
					}
				}

				System.arraycopy(targetPixels, 0, scatterPixels, 0, targetPixels.length);
				
				textBitmap.setPixels(scatterPixels, 0, width, 0, 0, width, height);
				int left = frameBitmap.getWidth() - (nextFrame + 1)*width;
				c.drawBitmap(textBitmap, left, 0, null);
			}
		}

		@Override
		public void release() {
			frameBitmap = null;
		}
	}
}
