/*
 * Runs Google Play services face detection on bitmaps and turns each detected face into an
 * ImageAreaOfInterest2 rectangle, optionally carrying eye-open and smiling probabilities as a JSON
 * string. One detector is built lazily per FaceDetectorFeature and cached in detectorsByMode until
 * release, which frees them all and empties the cache so later calls build fresh ones. Every
 * detector is wrapped in a PaddedFrameDetector, so frames may be padded before detection.
 * detectFaces and supportsFeature both go through ensureDetectorReady first, so either may
 * construct a detector as a side effect.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.gson.Gson;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachingFaceDetector implements FaceDetector2 {
	/**
	 * Cache of built detectors keyed by mode; entries are added only by ensureDetectorReady and
	 * removed only by release.
	 */
	private Map<FaceDetectorFeature, Detector> detectorsByMode = new HashMap<FaceDetector2.FaceDetectorFeature, Detector>();
	/**
	 * One Gson instance is reused for every extra-info serialization.
	 */
	private Gson gson = new Gson();
	private final Context appContext;
	
	public CachingFaceDetector(Context context) {
		// Holding the application context rather than the caller's keeps cached detectors from
		// keeping a short-lived context such as an activity alive.
		this.appContext = context.getApplicationContext();

	}

	/**
	 * Wraps the bitmap in a Frame and runs the cached detector for mode; the returned array is
	 * keyed by face id, not by position.
	 */
	private SparseArray<Face> detect(Bitmap bitmap, FaceDetectorFeature mode ){
		ensureDetectorReady(mode);
		Frame frame = new Frame.Builder()
				.setBitmap(bitmap)
				.build();

		return detectorsByMode.get(mode).detect(frame);
	}
	
	/**
	 * The two configurations differ only in classification type: the extra-info mode enables
	 * ALL_CLASSIFICATIONS, which is what produces the eye-open and smiling probabilities read in
	 * detectFaces, while other modes skip classification. Both keep only the most prominent face,
	 * use fast mode and disable landmarks and tracking.
	 */
	private static Detector createDetector(Context context, FaceDetectorFeature mode) {
		if (mode==FaceDetectorFeature.FACE_RECTS_WITH_EXTRA_INFO) {
			FaceDetector fd = new FaceDetector.Builder(context).setProminentFaceOnly(true)
			.setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
			.setLandmarkType(FaceDetector.NO_LANDMARKS)
			.setTrackingEnabled(false)
			.setMode(FaceDetector.FAST_MODE)
			.build();
		
			return new PaddedFrameDetector(fd);
		}
		
		FaceDetector fd = new FaceDetector.Builder(context).setProminentFaceOnly(true)
				.setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
				.setLandmarkType(FaceDetector.NO_LANDMARKS)
				.setTrackingEnabled(false)
				.setMode(FaceDetector.FAST_MODE)
				.build();
		
		return new PaddedFrameDetector(fd);
		
	}
	private void ensureDetectorReady(FaceDetectorFeature mode) {
		if (!detectorsByMode.containsKey(mode)) {
			// Building happens once per mode; later calls find the key and reuse the detector.
			detectorsByMode.put(mode, createDetector(appContext, mode));
			new StringBuilder().append("preparing mode: ").append(mode.name());
		}
	}
	
	@Override
	public int getVersion() {
		return 1280;
	}

	@Override
	public List<ImageAreaOfInterest2> detectFaces(Bitmap bitmap, int desiredFaceCount,
														  FaceDetectorFeature mode) {
		// detect repeats this check, and there it finds the entry already present.
		ensureDetectorReady(mode);
		SparseArray<Face> faces = detect(bitmap, mode);
		List<ImageAreaOfInterest2> result = new ArrayList<>(faces.size());
		// desiredFaceCount caps the result, and zero or a negative value gives an empty list.
		// SparseArray.valueAt reads by position, so face keys need not start at zero.
		for (int i = 0; i < faces.size() && i < desiredFaceCount; ++i) {
			Face face = faces.valueAt(i);
			if (face != null) {
				String extraInfo = null;
				if (mode==FaceDetectorFeature.FACE_RECTS_WITH_EXTRA_INFO) {
					// eye-open and smiling probabilities, stored as JSON
					Map<String, Object> extraInfoMap = new HashMap<>(3);
					extraInfoMap.put("lep", face.getIsLeftEyeOpenProbability());
					extraInfoMap.put("rep", face.getIsRightEyeOpenProbability());
					extraInfoMap.put("sp", face.getIsSmilingProbability());
					
					extraInfo = gson.toJson(extraInfoMap);
				}
				// PaddedFrameDetector adds zero bytes only to the right or bottom, so face
				// coordinates stay in the bitmap's own pixel space; right and bottom are position
				// plus size, e.g. a face at (100, 50) sized 80x90 gives right 180 and bottom 140.
				ImageAreaOfInterest2 aoi = new ImageAreaOfInterest2(
						face.getPosition().x, // left
						face.getPosition().y, // top
						face.getPosition().x + face.getWidth(), // right
						face.getPosition().y + face.getHeight(), // bottom
						extraInfo); 
				result.add(aoi);
			}
		}

		
		return result;
	}

	@Override
	public boolean supportsFeature(FaceDetectorFeature mode) {
		// Calling this builds and caches the detector for mode if needed, so the first support
		// check costs a detector construction.
		ensureDetectorReady(mode);
		// Support means the cached detector for mode reports itself operational.
		return detectorsByMode != null && detectorsByMode.get(mode)!=null && detectorsByMode.get(mode).isOperational();
	}

	@Override
	public int getMaxFaces() {
		return 512;
	}

	@Override
	public int getPreferredImageSize() {
		return 640;
	}

	@Override
	public int getMaxImageSize() {
		return 1024;
	}

	@Override
	public void release() {
		// Each cached detector is released, which PaddedFrameDetector forwards to the wrapped
		// FaceDetector; clearing the map afterwards makes the next call rebuild instead of reusing
		// a released detector.
		for (Detector detector : detectorsByMode.values()) {
			detector.release();
		}
		detectorsByMode.clear();
	}

}
