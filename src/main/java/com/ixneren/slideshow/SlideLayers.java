/*
 * Builds the VideoTimeline layers for one slide of a slideshow. A slide's background becomes a
 * movie clip when its path is a video, or otherwise a clip rendered from SlideBitmapSource. Its
 * animated-sticker top images are added as tiled image layers parented to that background.
 * VideoSource objects are kept in the RenderContext by slide index, so later builds for the same
 * slide reuse them. createBorderLayer adds a rectangular outline clip under a given parent.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Path;

import app.content.ContentRepository;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.StickerSpec;
import com.ixneren.common.android.video.AssetBitmapSource;
import com.ixneren.common.android.video.PathImage;
import com.ixneren.common.android.video.ResourceImage;
import com.ixneren.common.android.video.TileIndexer;
import com.ixneren.common.android.video.TilesBitmapProvider;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TrimmedClip;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoSource;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import java.io.IOException;

public abstract class SlideLayers {
	private static final String TAG = "E";

	/**
	 * Looks up the content item and its sticker spec and wraps the asset in a tile bitmap provider
	 * chosen by where the asset lives. It then adds the provider as an image clip and sets how
	 * frames map to time from the spec's play mode. Returns null, adding no clip, when the item is
	 * unknown or its asset is neither a resource nor external.
	 */
	public static TileIndexer createStickerLayer(
			VideoTimeline timeline, Context context, int width, int height, String contentItemId) {
		ContentRepository repository = ContentRepository
				.getInstance(context);
		ContentItem item = repository.getItem(contentItemId);

		new StringBuilder()
				.append("Can't find animated sticker for id [")
				.append(contentItemId).append("]");

		if (item == null) {
			return null;
		}

		StickerSpec spec = (StickerSpec) ContentRepository.getInstance(
				context).getSticker(item.getId());

		TilesBitmapProvider tilesBitmapProvider = null;

		if (item.getAssetUri().isFromResources()) {
			tilesBitmapProvider = new ResourceImage(item.getAssetUri().getResourceId(context), item.getId(),
					spec.getFullWidth(), spec.getFullHeight(),
					spec.getTileSize());
		} else if (item.getAssetUri().isExternal()) {
			tilesBitmapProvider = new AssetBitmapSource(
					item.getAssetUri(), item.getId(), spec.getFullWidth(),
					spec.getFullHeight(), spec.getTileSize());									
		} else {
			new StringBuilder()
			.append("Animated sticker with strange type. Id = ")
			.append(spec.getId()).append(", and type is: ")
			.append(item.getAssetUri().toString());
		}

		TileIndexer layer = null;
		if (tilesBitmapProvider != null) {
			layer = timeline.addImageClip(tilesBitmapProvider,
					width, height);

			// Each play mode picks one frame mapper over spec.getCount() frames. Random-access
			// modes also take the spec's index array, the varying-duration loop takes the
			// per-frame durations, and any other mode falls back to ping-pong.
			if (spec.getPlayMode() == StickerSpec.PlayMode.ROUND_TRIP) {
				layer.setPingPongMapper(spec.getCount());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.ROUND_TRIP_ONCE) {
				layer.setPingPongOnceMapper(spec.getCount());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.LOOP) {
				layer.setLoopMapper(spec.getCount());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.VARYING_DURATION_LOOP) {
				layer.setFrameDurationMapper(spec.getCount(),
						spec.getFrameDurations());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.ONCE) {
				layer.setRampMapper(spec.getCount());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.RANDOM_ACCESS) {
				layer.setArrayMapper(spec.getIndices(),
						spec.getCount());
			} else if (spec.getPlayMode() == StickerSpec.PlayMode.RANDOM_ACCESS_LOOP) {
				layer.setScaledArrayMapper(spec.getIndices(),
						spec.getCount());
			} else {
				// ASSUME ROUND_TRIP is default
				new StringBuilder()
				.append("We probably don't have any support for this animation yet... mode = ")
				.append(spec.getPlayMode());
				layer.setPingPongMapper(spec.getCount());
			}
		}

		return layer;
	}

	/**
	 * Does nothing if the image's content item doesn't resolve to a sticker layer. Otherwise the
	 * layer becomes a child of slideLayer.
	 */
	public static void applyTopImage(VideoTimeline timeline,
			app.slideshow.effects.RenderContext renderContext, int width, int height, TimelineLayer slideLayer,
			Image topImage) {

		TileIndexer imageLayer = createStickerLayer(timeline, renderContext.getContext(), width, height, topImage.getContentItemId());

		if (imageLayer == null) {
			return;
		}

		imageLayer.setParent(slideLayer);
		// Only the width ratio is applied, as scaleX. The centre ratios are converted to layer
		// coordinates, with y also depending on the timeline's aspect ratio.
		float scaleX = topImage.getWidthRatio();

		imageLayer.setScaleX(scaleX);

		float x = VideoClipUtils.toTextScale(topImage.getCenterXRatio());
		float y = VideoClipUtils.toTextSpeed(topImage.getCenterYRatio(),
				timeline.getAspectRatio());

		imageLayer.setPosition(x, y);
		imageLayer.setRotationZ(topImage.getRotate());

		imageLayer.setMirrored(topImage.isMirrored());
	}

	/**
	 * Same as createSlideLayerWithOptions with titles shown.
	 */
	public static TimelineLayer createSlideLayer(VideoTimeline timeline,
			app.slideshow.effects.RenderContext renderContext, int slideIndex, int width, int height) {
		return createSlideLayerWithOptions(timeline, renderContext, slideIndex, width, height, true);
	}

	/**
	 * The background layer built here becomes the parent of the sticker layers. A video background
	 * is a movie clip, filtered when the image has a filter id, with the slide's rendered titles
	 * as a child clip only when the slide has top images and titles are on. Any other background
	 * is a single clip that renders the whole slide. Top images of type 4 are then attached as
	 * sticker layers.
	 */
	public static TimelineLayer createSlideLayerWithOptions(
			VideoTimeline timeline, app.slideshow.effects.RenderContext renderContext,
			int slideIndex, int width, int height, boolean showTitles) {

		TimelineLayer result = null;

		Slideshow slideshow = renderContext.getSlideshow();        
		String style = renderContext.getSeed();

		Slide slide = slideshow.getSlide(slideIndex);

		if (VideoThumbnails.isVideoPath(slide.getBackground().getPath())) {
			TimelineLayer videoObject = createVideoLayer(timeline, renderContext,
					slideIndex, slide.getBackground(), width, height);

			String filterId = slide.getBackground().getFilterId();
			if (filterId != null) {
				// The filter needs the layer from addMovieClip to be a TrimmedClip; any other type
				// throws ClassCastException here.
				VideoFilters.applyFilter((TrimmedClip) videoObject, filterId);
			}

			result = videoObject;

			app.slideshow.effects.SlideBitmapSource bitmapSource = new app.slideshow.effects.SlideBitmapSource(
					slideshow, style, slideIndex);
			bitmapSource.setShowTitles(showTitles);

			if (bitmapSource.hasTopImages() && bitmapSource.getShowTitles()) {
				VideoObject titlesVideoObject = timeline.addSourceClip(
						bitmapSource.copy(), width, height);

				videoObject.addChild(titlesVideoObject);
			}
		} else {
			app.slideshow.effects.SlideBitmapSource bitmapSource = new app.slideshow.effects.SlideBitmapSource(
					slideshow, style, slideIndex);
			bitmapSource.setShowTitles(showTitles);

			VideoObject videoObject = timeline.addSourceClip(bitmapSource,
					width, height);
			result = videoObject;
		}

		for (Image topImage : slide.getTopImages()) {
			// 4: animated sticker
			if (topImage.getType() == 4) {
				applyTopImage(timeline, renderContext, width, height, result,
						topImage);
			}
		}

		return result;
	}

	/**
	 * Outlines a rectangle centred on the origin, 1 wide and 1/aspectRatio tall: for an aspect
	 * ratio of 16/9 the corners are at ±0.5 by ±0.28125. The clip is attached to parent and also
	 * registered with the timeline.
	 */
	public static VideoObject createBorderLayer(VideoTimeline timeline,
			TimelineLayer parent, float aspectRatio, int borderColor,
			float borderStrokeWidth) {
		Path path = new Path();
		float width = 1f;
		float widthRadius = width * 0.5f;
		float heightRadius = 0.5f / aspectRatio;
		path.moveTo(-widthRadius, -heightRadius);
		path.lineTo(widthRadius, -heightRadius);
		path.lineTo(widthRadius, heightRadius);
		path.lineTo(-widthRadius, heightRadius);
		path.close();

		PathImage pathImage = new PathImage(path, aspectRatio, 0,
				borderColor, borderStrokeWidth);
		VideoObject clip = timeline.addSourceClip(pathImage, 1, 1);
		parent.addChild(clip);
		timeline.addClip(clip);
		return clip;
	}

	/**
	 * Reads aspect ratio and rotation from VideoInfoCache; if that fails, the error is logged and
	 * a square, unrotated video is assumed. The crop uses the icon transform bounds for the output
	 * scale, the image centre ratios, a width of 1/widthRatio (a ratio of 0.5 gives 2) and the
	 * negated image rotation.
	 */
	private static TimelineLayer createVideoLayer(VideoTimeline timeline,
			app.slideshow.effects.RenderContext renderContext, int slideIndex, Image backgroundImage,
			int width, int height) {

		String videoPath = backgroundImage.getPath();
		float outputScale = renderContext.getScale();
		float videoAspectRatio = 1.0f;
		int videoRotation = 0;
		try {
			videoAspectRatio = VideoInfoCache.getInstance().getAspectRatio(
					videoPath);
			videoRotation = VideoInfoCache.getInstance().getRotation(videoPath);
		} catch (IOException e) {
			Logger2.logException(TAG, "Failed to read video attributes of: "
					+ videoPath, e);
		}

		PathData p = VideoClipUtils.createIconTransform(outputScale);

		float rotation = -backgroundImage.getRotate();
		float videoWidth = 1.0f / backgroundImage.getWidthRatio();
		float cx = backgroundImage.getCenterXRatio();
		float cy = backgroundImage.getCenterYRatio();
		Crop crop = new Crop(p.getBounds(), cx, cy, videoWidth, rotation);

		// A source already stored for this slide index is reused unchanged, so its crop, offset,
		// speed and volume come from the first call for that slide.
		VideoSource videoSource = renderContext.getItem(slideIndex);
		if (videoSource == null) {
			videoSource = new VideoSource(videoPath, videoAspectRatio,
					videoRotation, backgroundImage.getVideoOffsetMs(), crop,
					backgroundImage.getVideoSpeedFactor(),
					backgroundImage.getVideoVolume());
			renderContext.putItem(slideIndex, videoSource);
		}

		// TODO: if the background.getPath() value changes
		// then we'll use an old, different, video.

		TimelineLayer videoObject = timeline.addMovieClip(videoSource, width,
				height);

		return videoObject;
	}
}
