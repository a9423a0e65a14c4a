/*
 * Shows an animated GIF. setSource starts a GifLoader thread that decodes every frame with
 * GifDecoder into GifData, then hands the result back to the UI thread, where it replaces the
 * shown data and restarts the clock. onDraw picks the frame for the time since that restart,
 * wrapped by the total loop length. It draws that frame through a matrix kept in step with the
 * view size and scale type, and schedules the next redraw for when the frame ends. Only the latest
 * loader's result is used; earlier loaders are cancelled and their results ignored.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixneren.common.android.Logger2;
import geometry.FloatMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifImageView extends View {
	
	static class GifData {
		static class Frame2 {
			private int startMs;
			private int frameDurationMs;
			private Bitmap bitmap;

			public Bitmap getBitmap() {
				return bitmap;
			}
		}
		
		private List<Frame2> frames;
		private int durationMs;
		private int width;
		private int height;
		
		/**
		 * Gives each frame a start offset equal to the sum of the earlier frames' delays and
		 * stores the total as the loop length; for delays of 100, 50 and 200 ms the starts are 0,
		 * 100 and 150 and durationMs is 350.
		 */
		public GifData(int width, int height, List<Frame2> frames) {
			this.width = width;
			this.height = height;
			this.frames = frames;
			
			int startMs = 0;
			for (GifData.Frame2 frame: frames) {
				frame.startMs = startMs;
				startMs+=frame.frameDurationMs;
			}
			durationMs = startMs;
		}
		
		public List<Frame2> getFrames() { return frames ; }
		
		public int getHeight() { return height; }		
		public int getWidth() { return width; }
	}
	/**
	 * Decodes one GIF file on its own thread. run always ends by calling the listener on that
	 * thread, whether decoding succeeded, failed or was cancelled; a failure leaves result null.
	 */
	static class GifLoader extends Thread {
		private static final String TAG = "com.ixneren.slideshow.GifImageView$d";
		
		interface GifLoadListener {
			void onLoaded(GifLoader loader);			
		}
		
		private GifData result = null;
		private boolean failed = true;
		private boolean cancelled;
		private String path;
		private GifLoadListener listener;
		
		public GifLoader(String path, GifLoadListener listener) {
			this.path = path;
			this.listener = listener;
		}
		/**
		 * Can be called from another thread; run stops reading frames at its next loop check, and
		 * isLoaded reports false afterwards even if run still sets result.
		 */
		public void cancel() {
			cancelled = true;
			result=null;
		}
		GifData getResult() {
			return result;
		}
		boolean isLoaded() {
			return result != null && !cancelled;
		}
		@Override
		public void run() { 
			failed = false;

			GifDecoder gifDecoder = new GifDecoder();
			int status = 0;
			try {
				status = gifDecoder.open(path);
			} catch (IOException e) {
				Logger2.logError(TAG, "Can not read gif file " + path, e);
				failed = true;
			}

			int frameCount = 0;

			if (!failed) {
				// A non-zero status from open counts as a failure, and so does a file with no
				// frames.
				if (status == 0) {
					frameCount = gifDecoder.getFrameCount();

					if (frameCount < 1) {
						Logger2.logWarn(TAG, "Unsupported number of frames: " + frameCount);
						failed = true;
					}
				} else {
					Logger2.logWarn(TAG, "Unexpected status [" + status + "] for gif file " + path);
					failed = true;
				}
			}
			
			List<GifData.Frame2> frames = new ArrayList<GifData.Frame2>();
			
			if (!failed) {
				// read frames
				int i = 0;
				// An exception on any frame fails the whole load instead of keeping the frames
				// read so far.
				while (!failed && !cancelled && i < frameCount) {
					try {
						gifDecoder.nextFrame();

						GifData.Frame2 frame = new GifData.Frame2();
						frame.bitmap = gifDecoder.getFrameBitmap();
						frame.frameDurationMs = gifDecoder.getFrameDelayMs();

						frames.add(frame);
					} catch (Exception e) {
						failed = true;
					}
					
					++i;
				}
			}
			
			if (!failed) {
				result = new GifData(gifDecoder.getWidth(), gifDecoder.getHeight(), frames);
			}
			
			listener.onLoaded(this);
		}		
	}

    private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	
	private GifData gifData = null;
	private long startTime;
	private Matrix matrix = new Matrix();
	private GifLoader loader = null;
	
	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}
	
	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}
	
	/**
	 * Maps GIF pixel space into view space. CENTER moves the image centre onto the view centre
	 * without scaling; FIT_CENTER also scales uniformly by the smaller view-to-image ratio. For a
	 * 200x100 GIF in a 400x400 view, sx is 2 and sy is 4, so s is 2 and the image fills 400x200.
	 * Any other scale type throws IllegalStateException.
	 */
	private void updateMatrix() {
		if (gifData == null) {
			return;
		}
		
		int width = gifData.getWidth();
		int height = gifData.getHeight();
		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		float centerX = viewWidth*0.5f;
		float centerY = viewHeight*0.5f;
		
		matrix.reset();
		
		switch (scaleType) {
			case CENTER:
				matrix.postTranslate(-width*0.5f, -height*0.5f);
				matrix.postTranslate(centerX, centerY);
				break;
			case FIT_CENTER:
				matrix.postTranslate(-width*0.5f, -height*0.5f);
				
				float sx = ((float)viewWidth)/width;
				float sy = ((float)viewHeight)/height;
				float s = FloatMath.smallerOf(sx, sy);
				
				matrix.postScale(s, s);
				
				matrix.postTranslate(centerX, centerY);
				break;				
			default:
				throw new IllegalStateException("Unsupported scaleType:" + scaleType);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn until a load has finished.
		if (gifData == null) {
			return;
		}
		
		Bitmap bitmap = null;

		long t = System.currentTimeMillis();
		List<GifData.Frame2> frames = gifData.getFrames();
		
		bitmap = frames.get(0).getBitmap();
		int invalidateDelay = -1;
		
		// A one-frame GIF draws frame 0 and schedules no redraw. Otherwise elapsed time wraps by
		// the loop length: with starts 0, 100 and 150 and durationMs 350, 1000 ms elapsed gives
		// offset 300. That picks the third frame and a redraw 50 ms later, when it ends.
		if (frames.size()>1) {
			int frameDurationMs = (int) ((t-startTime)%gifData.durationMs);
			for (GifData.Frame2 frame: gifData.getFrames()) {
				if (frameDurationMs>=frame.startMs && frameDurationMs<frame.startMs+frame.frameDurationMs) {
					bitmap = frame.getBitmap();
					invalidateDelay = frame.startMs+frame.frameDurationMs-frameDurationMs;
					break;
				}
			}
		}

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
		
		if (invalidateDelay>=0) {
			postInvalidateDelayed(invalidateDelay);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		if (this.scaleType == scaleType) {
			return;
		}
		
		this.scaleType = scaleType;
		
		updateMatrix();
	}

	
	/**
	 * Clears the current image at once and cancels any loader still running, so a null path leaves
	 * the view blank. The listener runs on the loader thread, so it posts to the UI thread, where
	 * a loader that is no longer the current one is ignored. A successful load resets startTime so
	 * playback begins at frame 0.
	 */
	public void setSource(String gifPath) {		
		gifData = null;
		invalidate();
		if (loader != null) {
			loader.cancel();
			loader = null;
		}
		
		if (gifPath != null) {
			loader = new GifLoader(gifPath, new GifLoader.GifLoadListener() {			
				@Override
				public void onLoaded(final GifLoader loader) {
					post(new Runnable() {
						@Override
						public void run() {
							if (GifImageView.this.loader != loader) {
								return;
							}
							GifImageView.this.loader = null;
							if (loader.isLoaded()) {
								GifImageView.this.gifData = loader.getResult();
								startTime = System.currentTimeMillis();
								updateMatrix();
								invalidate();
							}
						}
					});
				}
			});
			loader.start();
		}
	}
}
