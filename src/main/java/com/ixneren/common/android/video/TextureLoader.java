/*
 * Loads one media source into a GL texture on an EGL worker. The constructor registers the loader
 * in the shared pending map under the source key. doWork or onError removes it again, so the map
 * holds the loads that have not yet finished.
 */
package com.ixneren.common.android.video;

import android.content.Context;

import java.util.Map;

class TextureLoader extends EglWorker {
	private MediaSource source;
	private Context context;
	private float scale;
	private GlMoviePlayer.TextureHandle textureHandle;
	private int width;
	private int height;
	private Map pending;
	/**
	 * Stays null until doWork starts, then holds the wall-clock start time.
	 */
	private Long timestamp = null;

	TextureLoader(EglContextInfo eglContextInfo, Context context,
				  MediaSource source, float scale, int movieWidth, int movieHeight, GlMoviePlayer.TextureHandle textureHandle, Map pending) {
		super(eglContextInfo);
		this.context = context;
		this.source = source;
		this.scale = scale;
		this.width = movieWidth;
		this.height = movieHeight;
		this.textureHandle = textureHandle;
		this.pending = pending;

		pending.put(source.getKey(), this);
	}

	@Override
	protected void doWork() {
		timestamp = System.currentTimeMillis();
		// Scale is capped at 2, then each dimension is clamped separately to 2048. For example, a
		// 1920x1080 movie at scale 1.5 gives 2880x1620, which becomes 2048x1620.
		if (scale > 2.0f) {
			scale = 2.0f;
		}
		int textureWidth = (int) (width * scale);
		int textureHeight = (int) (height * scale);
		textureWidth = Math.min(2048, textureWidth);
		textureHeight = Math.min(2048, textureHeight);

		VideoTextureRenderer.loadTexture(context, textureHandle, source, textureWidth, textureHeight);
		"Prefetched texture for: ".concat(source.getKey()).concat(" bitmap Width: ").concat(String.valueOf(textureWidth));
		pending.remove(source.getKey());
	}

	@Override
	protected void onError() {
		pending.remove(source.getKey());
	}

	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "GLThreadBitmapPrefetcher for " + source.getKey();
	}

}
