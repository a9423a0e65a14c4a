/*
 * An ordered list of timeline layers that also tracks an aspect ratio, fade-out mode and an
 * optional duration cap. Each add or insert method builds a layer and passes it to insertClip or
 * addClip, which put it in the list and reset the cached duration. getDuration recomputes the
 * duration lazily from the layers' start frames and durations. Image and source clips first go
 * through a per-key source cache, so clips with equal keys share one source instance.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoTimeline {
	/**
	 * Changes made through the list returned by getClips do not reset cachedDuration.
	 */
	private List clips = new ArrayList();
	/**
	 * Zero means not computed; every mutator sets it back to zero.
	 */
	private int cachedDuration = 0;
	private int maxDuration = 0;
	private FadeOutMode fadeOutMode = FadeOutMode.NO_FADE_OUT;
	private float aspectRatio;
	private boolean textEnabled = true;
	
	/**
	 * Maps a source key to the first source registered under it, for the lifetime of the timeline.
	 */
	private Map sourceCache = new HashMap();
	
	/**
	 * Returns the earlier instance for a repeated key and ignores the new one, so its clip uses
	 * the cached source.
	 */
	private MediaSource cacheSource(MediaSource source) {
		MediaSource cachedSource =  (MediaSource) sourceCache.get(source.getKey());
		if (cachedSource != null) {
			return cachedSource;
		}
		
		sourceCache.put(source.getKey(), source);
		return source;
	}
	
	public void translateClips(float tx, float ty) {
		// Passes false as the last argument to each clip's translate call.
		for(TimelineLayer clip:(List<TimelineLayer>) clips) {
			clip.translate(tx, ty, false);
		}
	}
	
	public void setClipsVolume(float scale) {
		for(TimelineLayer clip:(List<TimelineLayer>) clips) {
			// Applies scaleFromOrigin with the given value to every clip.
			clip.scaleFromOrigin(scale, false);
		}
	}
	
	public static enum FadeOutMode {FADE_OUT_BACKGROUND_MUSIC, NO_FADE_OUT};
	
	public VideoTimeline(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	
	public void setFadeOutMode(FadeOutMode fadeOutMode) {
		this.fadeOutMode = fadeOutMode;
	}
	
	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
		cachedDuration = 0;
	}
	
	public void insertClip(int index, TimelineLayer clip){
		// The index must lie in 0..size, or ArrayList throws IndexOutOfBoundsException.
		clips.add(index, clip);
		cachedDuration = 0;
	}
	
	public void addClip(TimelineLayer clip){
		clips.add(clip);
		cachedDuration = 0;
	}
	
	public TileIndexer insertImageClip(int index, TilesBitmapProvider bitmapProvider, int duration, int startFrame) {
		TileIndexer imageClip = TileIndexer.create((TilesBitmapProvider) cacheSource(bitmapProvider), duration, startFrame);
		insertClip(index, imageClip);
		return imageClip;
	}
	
	public TileIndexer addImageClip(TilesBitmapProvider bitmapProvider, int duration, int startFrame) {
		return insertImageClip(clips.size(), bitmapProvider, duration,startFrame);
	}
	
	public void addText(String text, int duration, int startFrame, String font, float textSize) {
		// Once removeTextClips has run, further addText calls are ignored.
		if (textEnabled) {
			AudioEffectObject textClip = new AudioEffectObject(text, duration, startFrame, font, textSize);
			insertClip(clips.size(), textClip);
		}
	}
	
	public VideoObject addGradientClip(int color, int duration, int startFrame) {
		return insertGradientClip(clips.size(), color, duration, startFrame);
	}
	
	public VideoObject insertGradientClip(int index, int color, int duration, int startFrame) {
		return insertSourceClip(index, new TintedResourceImage(color), duration, startFrame);
	}
	
	public VideoObject insertBitmapClip(int index, Bitmap bitmap, int duration, int startFrame) {
		BitmapSource bitmapSource = new BitmapSource(bitmap);
		return insertSourceClip(index, bitmapSource, duration, startFrame);
	}
	
	public VideoObject insertSourceClip(int index, MediaSource mediaSource, int duration, int startFrame) {
		VideoObject clip = VideoObject.create(cacheSource(mediaSource), duration, startFrame);
		insertClip(index, clip);
		
		return clip;
	}
	
	public VideoObject addBitmapClip(Bitmap bitmap, int duration, int startFrame) {
		return insertBitmapClip(clips.size(), bitmap, duration, startFrame);
	}
	
	public VideoObject addSourceClip(MediaSource mediaSource, int duration, int startFrame) {
		return insertSourceClip(clips.size(), mediaSource, duration, startFrame);
	}
	
	public ScissorLayer addColorClipAtEnd(int startFrame, int duration) {
		ScissorLayer colorClip = ScissorLayer.createFullFrame(startFrame, duration);
		addClip(colorClip);
		return colorClip;
	}
	
	public ScissorLayer insertColorClipAt(int index, int startFrame, int duration) {
		ScissorLayer colorClip = ScissorLayer.createFullFrame(startFrame, duration);
		insertClip(index, colorClip);
		return colorClip;
	}
	
	public ScissorLayer addMovieClipAtEnd(int startFrame, int duration) {
		ScissorLayer movieClip = ScissorLayer.create(startFrame, duration);
		addClip(movieClip);
		return movieClip;
	}
	
	public ScissorLayer insertMovieClipAt(int index, int startFrame, int duration) {
		ScissorLayer movieClip = ScissorLayer.create(startFrame, duration);
		insertClip(index, movieClip);
		return movieClip;
	}
	
	public void setMask(TimelineLayer timelineLayer, MaskTrack mask, int duration) {
		if (!((timelineLayer instanceof TrimmedClip) || (timelineLayer instanceof VideoObject))) {
			"Can not set mask to object of type: ".concat(timelineLayer.getClass().getSimpleName());
		}
		
		timelineLayer.addEffect(mask, duration);
	}
	
	/**
	 * Incremented on each addAnimatedText call, so animated text layers in one timeline get
	 * distinct ids starting at 0.
	 */
	int nextTextId = 0;
	
	public void addAnimatedText(String text, int textStartFrame, int textDuration, int autoTextStyle, float scale, AudioTrackObject.TrackType trackType){
		AudioTrackObject t = new AudioTrackObject(nextTextId++, text, false, textStartFrame, textDuration, autoTextStyle, scale, trackType);
		insertClip(clips.size(), t);
	}
	
	public TrimmedClip insertMovieClip(int index, VideoSource videoSource, int startTime, int endTime) {
		TrimmedClip clip = TrimmedClip.create(videoSource, startTime, endTime);
		insertClip(index, clip);
		return clip;
	}
	
	public TrimmedClip addMovieClip(VideoSource videoSource, int startTime, int endTime) {
		return insertMovieClip(clips.size(), videoSource, startTime, endTime);
	}
	
	public void removeTextClips() {
		textEnabled = false;
		// Walks backwards, so removing an element never shifts the indices still to be visited.
		// Only AudioEffectObject layers are removed; AudioTrackObject layers stay.
		for(int i=clips.size()-1; i>=0; --i) {
			TimelineLayer co = (TimelineLayer) clips.get(i);
			if (co instanceof AudioEffectObject) {
				clips.remove(i);
			}
		}
		cachedDuration = 0;
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}
	
	public FadeOutMode getFadeOutMode() {
		return fadeOutMode;
	}
	
	public int getDuration() {
		// An empty timeline, or one whose layers all end at frame 0, yields 0 and is therefore
		// recomputed on every call.
		if (cachedDuration > 0) {
			return cachedDuration;
		}
		
		cachedDuration = 0;
		for(Iterator iter=clips.iterator(); iter.hasNext();) {
			TimelineLayer co = (TimelineLayer) iter.next();
			// The end is the latest start + duration. Layers at (0, 3000) and (2500, 1000) give
			// 3500, and a maxDuration of 3000 caps that to 3000.
			cachedDuration = Math.max(cachedDuration, co.getStartFrame() + co.getDuration());
		}
		
		if (maxDuration > 0) {
			cachedDuration = Math.min(cachedDuration, maxDuration);
		}
		return cachedDuration;
	}
	
	public List getClips() {
		return clips;
	}
	
	public int indexOfClip(TimelineLayer clip) {
		return clips.indexOf(clip);
	}
}
