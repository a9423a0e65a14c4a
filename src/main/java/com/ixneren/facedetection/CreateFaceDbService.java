/*
 * Background WorkManager job that builds the face database: it lists device images from
 * MediaStore, newest first, runs face detection on each thumbnail through FaceDbScanner, and saves
 * the database. The setup checks choose between retry (runtime unsupported, external storage
 * unavailable) and failure (database or detector unusable). The lock file is deleted in the
 * finally block, so finding it at start means an earlier run stopped before that block ran; a
 * counter in shared preferences limits such restarts. The detector is released on every exit after
 * it is created.
 */
package com.ixneren.facedetection;

import app.util.FileUtils;
import app.util.Stopwatch;
import app.util.TimeUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import facedb.FaceDb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateFaceDbService extends Worker {
	private static final String TAG = "CreateFaceDbService";
	private static final String SP_KEY_NTRIES = "nt";
	private static final String SHARED_PREFERENCES = "cndf";

	public CreateFaceDbService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public Result doWork() {
		final boolean isRuntimeSupported = AppInfo.isRuntimeSupported(getApplicationContext());
		if (!isRuntimeSupported) {
			return Result.retry();
		}

		FaceDb db = FaceDb.getInstance();

		if (!db.initialize()) {
			return Result.failure();
		}

		FaceDetector2 faceDetector = FaceDetectorFactory.create(getApplicationContext());
		// A detector that lacks rectangle-only detection is released here, because the finally
		// block below doesn't cover these early returns.
		if (faceDetector == null || !faceDetector.supportsFeature(FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY)) {
			if (faceDetector != null) faceDetector.release();
			return Result.failure();
		}

		File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
		if (externalFilesDir == null) {
			Logger2.logWarning(TAG, "Can't access external memory right now, can't create FaceDB. good bye");
			faceDetector.release();
			return Result.retry();
		}

		String lockFileName = FileUtils.joinPaths(externalFilesDir.getAbsolutePath(), "cdbf");
		File lockFile = new File(lockFileName);

		// The counter reads as 1 when unset. The first leftover lock stores 2 and the second
		// stores 3; the third finds 3 > 2 and fails, reporting the error.
		if (lockFile.exists()) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
			int numberOfTries = sharedPreferences.getInt(SP_KEY_NTRIES, 1);
			if (numberOfTries > 2) {
				String msg = "Too many failures creating db, not trying again.";
				Logger2.logError(TAG, msg);
				ReporterHolder.get().report(msg);
				faceDetector.release();
				return Result.failure();
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(SP_KEY_NTRIES, numberOfTries + 1);
			editor.apply();
		}



		Stopwatch stopwatch = Stopwatch.start("detection");
		int imagesProcessed = 0;
		int numberOfFaces = 0;

		Cursor cursor = null;

		// Early returns inside this try still run the finally block, so the lock file is deleted
		// and the detector released on those paths too.
		try {
			lockFile.createNewFile();

			final String[] projection = new String[] {
					MediaStore.Images.Thumbnails._ID,
					MediaStore.Images.Media.DATA, // full image file path
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.ORIENTATION};

			ContentResolver crThumb = getApplicationContext().getContentResolver();
			// Sorting by DATE_TAKEN descending means the most recent photos are scanned first when
			// the time limit below cuts the scan short.
			cursor = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

			if (cursor == null) {
				return Result.failure();
			}
			// An empty image library ends as failure, not success.
			if (!cursor.moveToFirst()) {
				return Result.failure();
			}

			int thumbIDcol = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);
			if (thumbIDcol == -1) {
				Logger2.logError(TAG, "MediaStore has no _ID column");
				return Result.failure();
			}

			int thumbDataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int thumbOrientationCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
			int thumbNameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			long startTime = System.currentTimeMillis();
			// gather info about all images
			List<ImageRecord> imagesList = new ArrayList<>();
			// The rows are copied into records so the cursor can be closed before the slow
			// per-image detection starts.
			while (!cursor.isAfterLast()) {
				ImageRecord imageRecord = new ImageRecord();
				imageRecord.mediaId = cursor.getLong(thumbIDcol);
				imageRecord.path = cursor.getString(thumbDataCol);
				imageRecord.orientation = cursor.getInt(thumbOrientationCol);

				imagesList.add(imageRecord);

				cursor.moveToNext();
			}

			// now close the cursor, this could be a long operation now
			cursor.close();
			cursor = null;


			long previousTime = 0;
			for (ImageRecord imageRecord : imagesList){
				// The limit is 3 * 60 * 1000 = 180000 ms, measured from just before the rows were
				// read. Images not reached stay unscanned, and the partial results are still
				// saved.
				if (System.currentTimeMillis() - startTime > 3 * 60 * 1000) {
					Logger2.logError(TAG, "Stopping face db scan after too long time. Scanned "+imagesProcessed+" images");
					break;
				}

				// This counts images with at least one face, not individual faces.
				if (FaceDbScanner.scanImage(getApplicationContext(), imageRecord.mediaId, imageRecord.path, imageRecord.orientation, db, faceDetector)) {
					++numberOfFaces;
				}

				++imagesProcessed;
				// This is true for the 1st, 31st, 61st image and so on; the first time,
				// previousTime is 0, so no batch duration is formed.
				if ((imagesProcessed - 1) % 30 == 0) {
					long currentTime = System.currentTimeMillis();
					String timeThisBatchTook = (previousTime == 0) ? "" : (" batch took: "+TimeUtils.formatDuration(Locale.US, currentTime-previousTime));
					previousTime = currentTime;
				}
			}

			db.save();
		} catch (IllegalArgumentException e) {
			Logger2.logException(TAG, "Can't get expected column index", e);
			return Result.failure();
		} catch (IOException e) {
			Logger2.logException(TAG, "failed saving face db:", e);
			return Result.failure();
		} finally {
			lockFile.delete();
			if (cursor != null) cursor.close();
			faceDetector.release();
			stopwatch.stop();
		}

		return Result.success();
	}

	/**
	 * Holds the values copied from one cursor row: the MediaStore id used to load the thumbnail,
	 * the file path that becomes the database key, and the rotation in degrees.
	 */
	private static class ImageRecord {
		long mediaId;
		String path;
		int orientation;
	}
}
