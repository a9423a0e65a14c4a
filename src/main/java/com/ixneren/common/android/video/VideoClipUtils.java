/*
 * Static helpers that turn images and videos into timeline clips and convert UI values into layout
 * values. Video files are picked by extension. They get a VideoSource with the aspect ratio and
 * rotation read through VideoInfoCache and a crop based on createIconTransform. Other paths become
 * bitmap clips.
 */
package com.ixneren.common.android.video;

import app.util.FileUtils;
import app.util.ListUtils;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;

import java.io.IOException;

import geometry.FloatMath;
import geometry.Interpolation;

public abstract class VideoClipUtils {
	
	private static String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "webm"};


	public static TimelineLayer addImageOrVideo(VideoTimeline timeline, int index, Image image, float aspectRatio, int length, int startTime) {
		String path = image.getPath();
		if (isVideoFile(path)) {
			float videoAspectRatio = 1;
			int rotation = 0;
			try {
				videoAspectRatio = VideoInfoCache.getInstance().getAspectRatio(path);
				rotation = VideoInfoCache.getInstance().getRotation(path);
			} catch (IOException e) {
				Logger2.error("MovieFileFrameExtractor", "Failed to read video attributes of: " + path, e);
			}

			PathData p = createIconTransform(aspectRatio);

			//do not expand video
			float s = FloatMath.min(1 / videoAspectRatio, 1);
			Crop initialCrop = new Crop(p.getPoints(), 0.5f, 0.5f, s, 0);

			VideoSource videoSource = new VideoSource(path,
					videoAspectRatio,
					rotation,
					image.getVideoOffsetMs(),
					initialCrop,
					image.getVideoSpeedFactor(),
					image.getVideoVolume());

			return timeline.insertMovieClip(index, videoSource, length, startTime);
		} else {
			return timeline.insertSourceClip(index, new FileBitmapSource(path), length, startTime);
		}
	}

	public static float toTextScale(float textScale) {
		return Interpolation.remap(0, 1, textScale, -1, 1);
	}

	public static float toTextSpeed(float textSpeedProgress, float scriptTextMaxSpeed) {
	    return Interpolation.remap(0, 1, textSpeedProgress, 1/scriptTextMaxSpeed, -1/scriptTextMaxSpeed); 
	}

	public static VideoTimeline createTimeline(float aspectRatio, String videoPath, int fromTimeMillis, int toTimeMillis,
			float cropX, float cropY, float cropRotation, float cropScale, float speedFactor, float volume,
			String videoFilterName) throws IOException {
		VideoTimeline timeline = new VideoTimeline(aspectRatio);
		PathData p = VideoClipUtils.createIconTransform(aspectRatio);

		Crop initialCrop = new Crop(p.getPoints(), cropX, cropY, cropScale, cropRotation);
		VideoSource videoSource = new VideoSource(videoPath,
				fromTimeMillis,
				initialCrop,
				speedFactor,
				volume);

		TrimmedClip movieClip = timeline.addMovieClip(videoSource, 0, toTimeMillis);
		// A null filter name leaves the clip unfiltered.
		if (videoFilterName != null) {
			VideoFilters.applyFilter(movieClip, videoFilterName);
		}

		return timeline;
	}
	
	public static float computeScale(float screenPosition, float screenSize, float cropSize, float scaleParameter) {
		// Equals screenPosition * screenSize / cropSize - 1 / scaleParameter. For example, 0.5 *
		// 1000 / 500 with scaleParameter 2 gives 1 - 0.5 = 0.5.
		return (screenPosition * screenSize / cropSize * scaleParameter + -1.0f) / scaleParameter;
	}
	
	public static PathData createIconTransform(float aspectRatio) {
		PathData p = new PathData();
		p.moveTo(-0.5f, -0.5f).lineTo(0.5f, -0.5f).lineTo(0.5f, 0.5f).lineTo(-0.5f, 0.5f);
		// A unit square centred on the origin, squashed vertically by the frame aspect ratio; for
		// 16:9 it spans y from -0.28125 to 0.28125.
		p.scale(1f, 1/aspectRatio);
		return p;
	}
	
	public static float divide(float x, float y) {
		return x/y;
	}

	/**
	 * The centre y that puts the bottom edge of a layer on the bottom edge of the frame. The layer
	 * spans scaleX * scale of the frame width, and its height is that width / textureAspectRatio;
	 * y runs from 1/aspectRatio at the top to -1/aspectRatio at the bottom.
	 */
	public static float alignBottomY(float scaleX, float scale, float textureAspectRatio, float aspectRatio) {
		// With aspectRatio 2, scaleX 1, scale 0.5 and textureAspectRatio 1, this gives -0.5 + 0.5
		// = 0.
		return -1 / aspectRatio + scaleX * scale / textureAspectRatio;
	}
	
	private static boolean isVideoFile(String filePath) {
		// A null path counts as an image, so it takes the FileBitmapSource branch.
		if (filePath == null) {
			return false;
		}
		
		String extension = FileUtils.getExtension(filePath);
        // Matches mp4, 3gp and webm in any letter case.
        return ListUtils.containsIgnoreCase(VIDEO_EXTENSIONS, extension);
	}
}
