/*
 * Carries the per-render inputs for effects and transitions: the Android context, the slideshow,
 * the seed string and the scale. It also holds a lazily created random stream and a map from slide
 * number to VideoSource, filled by putItem. Every randomFloat caller draws from that one stream,
 * so the layout depends on the order in which effects and transitions ask for values.
 */
package app.slideshow.effects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.VideoSource;
import com.ixneren.slideshow.SlideRenderer;
import com.ixneren.slideshow.model.Slideshow;

import geometry.Interpolation;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RenderContext {
	Map itemsByIndex = new HashMap();
	
	private Context context;

	private String seed;

	private float scale;

	private Random random = null;
	
	private Matrix matrix = new Matrix();
	
	public Context getContext() {
		return context;
	}
	
	public String getSeed() {
		return seed;
	}
	
	public RenderContext(Context context, Slideshow slideshow, String seed,
			float scale) {
		this.context = context;
		this.slideshow = slideshow;
		this.seed = seed;
		this.scale = scale;
	}

	private Slideshow slideshow;
	
	public Slideshow getSlideshow() {
		return slideshow;
	}


	/**
	 * Creates a MediaSource for a specific slide, according to slide number and bmp index.
	 */
	MediaSource createSource(int slideNumber, int bitampNumber) {
		return new ImageBitmapSource(slideshow, seed, slideNumber, bitampNumber);
	}

	// Outline path of the image, or null when it has no border.
	protected Path createImagePath(Image image, MediaSource source) {
		if (SlideRenderer.getBorderWidth(image, 100) <= 0) {
			return null;
		}

		Crop crop = image.getCrop();
		Path path = new Path();
		if (crop == null) {
			float sourceAspect = source.getAspectRatio(context);
			float halfSizeX = 0.5f;
			// Without a crop, the outline is a rectangle one unit wide centred on the origin; an
			// aspect ratio of 2 gives corners at ±0.5, ±0.25.
			float halfSizeY = ((float) (halfSizeX) / sourceAspect);
			path.moveTo(-halfSizeX, -halfSizeY);
			path.lineTo(halfSizeX, -halfSizeY);
			path.lineTo(halfSizeX, halfSizeY);
			path.lineTo(-halfSizeX, halfSizeY);
			path.close();
		} else {
			crop.getGeneralPath().toAndroidPath(path);
			// For mirrored images, the crop outline is flipped on the x axis through the reused
			// matrix.
			if (image.isMirrored()) {
				matrix.reset();
				matrix.postScale(-1, 1);
				path.transform(matrix);
			}
		}

		return path;
	}

	public float getScale() {
		return scale;
	}
	
	public float randomFloat(float min, float max) {
		return Interpolation.remap(0, 1, getRandom().nextFloat(), min, max);
	}

	public Random getRandom() {
		if (random == null) {
			// The seed mixes the render seed with the sound and animation ids, so the same three
			// values always reproduce the same stream.
			String seedStr = seed + "_" + slideshow.getSoundId() + "_" + slideshow.getAnimationId();
			random = new Random();
			random.setSeed(seedStr.hashCode());
		}
		
		return random;
	}

	int getMinSlideDurationMs() {
		// An empty slideshow returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < slideshow.size(); i++) {
			min = Math.min(min, getSlideDurationMs(i));
		}
		
		return min;
	}

	public int getSlideDurationMs(int slideNumber) {
		return slideshow.getSlideDurationMs(slideNumber);
	}
	
	/**
	 * Keys are boxed ints; a second put for the same slide replaces the first, and getItem returns
	 * null for slides never stored.
	 */
	public void putItem(int slideNumber, VideoSource source) {
		itemsByIndex.put(slideNumber, source);
	}
	

	public VideoSource getItem(int slideNumber) {
		return (VideoSource) itemsByIndex.get(slideNumber);
	}
}
