/*
 * Queries a remote sticker API for trending or searched stickers, and turns a downloaded animated
 * GIF into a single PNG sprite sheet that is registered with the content repository.
 * getTrendingStickers and searchStickers build a request URL, get the response text through
 * fetchJson, check the data and meta.status fields, and map each data item to a GiphySticker
 * through the JSON getters, which return null for missing nodes. isValidGif decodes every frame of
 * a GIF as a readability check. createGifSticker decodes the GIF again, draws its frames as tiles
 * into a 2048x2048 bitmap, writes that bitmap as PNG, and then records the frame count, tile size
 * and timing through ContentRepository. I/O, JSON and frame-count problems come back as null or as
 * a GifStickerStatus value rather than as exceptions.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.content.ContentRepository;
import canvas.effects.EffectBuilder;
import app.util.FileUtils;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.Dimensions;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.DownloadTask;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class GiphyStickers {
	private static final String TAG = "r";

	/**
	 * Outcome of createGifSticker; only SUCCESS means that both the PNG and the repository entry
	 * were written.
	 */
	enum GifStickerStatus {
		SUCCESS, IO_ERROR, CONVERSION_ERROR, STICKER_ALREADY_EXISTS_ERROR
	}

	/**
	 * For search results these fields are copied from the response's pagination object; for
	 * trending results count and totalCount both equal the number of parsed items and offset is 0.
	 */
	static class StickerPagination {
		int totalCount;
		int count;
		int offset;

	}
	
	enum StickerResultType {
		SEARCH,
		TRENDING
	}

	/**
	 * One page of stickers, with type telling which request produced it; stickers holds
	 * GiphySticker objects.
	 */
	static class StickerSearchResult {
		StickerPagination pagination;
		List stickers;
		StickerResultType type;
	}

	/**
	 * Any URL field is null when the response item lacks the matching image node, so users of
	 * these fields must handle null.
	 */
	static class GiphySticker {
		String id;
		String previewMp4Url;
		String fixedWidthUrl;
		String fixedHeightUrl;
	}

	/**
	 * Returns true only when loadFile returns status 0, the decoder reports at least one frame,
	 * and every frame can be advanced to and decoded without an exception; an IOException from
	 * loading, or any exception while decoding, is logged and gives false.
	 */
	static boolean isValidGif(final String gifFile) {
		GifDecoder decoder = new GifDecoder();
		int status = 0;
		boolean error = false;
		try {
			status = decoder.loadFile(gifFile);
		} catch (IOException e) {
			Logger2.logError(TAG, "Can not read gif file " + gifFile, e);
			error = true;
		}
		int frameCount = 0;

		if (!error) {
			if (status == 0) {
				frameCount = decoder.getFrameCount();
				if (frameCount < 1) {
					error = true;
					Logger2.logWarning(TAG, "Unsupported number of frames: "
							+ frameCount);
				}

			} else {
				error = true;
				Logger2.logWarning(TAG, "Unexpected status [" + status
						+ "] for gif file " + gifFile);
			}
		}
		// Decode every frame to make sure the whole file is readable
		int frame = 0;
		// The loop stops at the first failing frame, so later frames are never attempted.
		while (!error && frame < frameCount) {
			try {
				decoder.advance();
				Bitmap bm = decoder.getFrame();
				int delay = decoder.getFrameDelay();
			} catch (Exception ex) {
				Logger2.logError(TAG, "Failed to decode gif.", ex);
				error = true;
			}

			frame++;
		}

		if (error) {
			return false;
		}

		return true;
	}
	
	/**
	 * The output path is the animated-sticker file for the url with ".png" appended; if it exists
	 * the method returns STICKER_ALREADY_EXISTS_ERROR before any decoding, so each url is
	 * converted only once until that file is removed.
	 */
	static GifStickerStatus createGifSticker(Context context, final String url,
			final String gifFile) {
		String stickerFile = AppStoragePaths.getAnimatedStickerFile(context,
				AssetUri.fromExternal(url)) + ".png";

		if (FileUtils.pathExists(stickerFile)) {
			return GifStickerStatus.STICKER_ALREADY_EXISTS_ERROR;
		}
		GifDecoder decoder = new GifDecoder();
		FileInputStream gifStream;
		try {
			gifStream = new FileInputStream(gifFile);
		} catch (FileNotFoundException e1) {
			Logger2.logError(TAG, "Failed to read gif file.", e1);
			return GifStickerStatus.IO_ERROR;
		}

		// The file length is passed to the decoder together with the stream.
		decoder.load(gifStream, (int) new File(gifFile).length());

		int width = decoder.getWidth();
		int height = decoder.getHeight();
		int frameCount = decoder.getFrameCount();

		if (frameCount < 1) {
			Logger2.logWarning(TAG,
					"**** Found invalid frame count " + frameCount);
			return GifStickerStatus.CONVERSION_ERROR;
		}

		// Asks for a tile size that fits frameCount tiles with the GIF's aspect ratio into the
		// 2048x2048 sheet; a null or non-positive result ends with CONVERSION_ERROR.
		Dimensions tileSize = EffectBuilder.fitSize(2048,
				2048, (float) width / height, frameCount);
		if (tileSize == null) {
			Logger2.logWarning(TAG,
					"Failed to calculate tile size for gif sticker.");
			return GifStickerStatus.CONVERSION_ERROR;
		}

		if (tileSize.getWidth() < 1 || tileSize.getHeight() < 1) {
			Logger2.logWarning(TAG,
					"Found invalid tile size. Width = " + tileSize.getWidth()
							+ ", height = " + tileSize.getHeight());
			return GifStickerStatus.CONVERSION_ERROR;
		}

		// All frames are drawn as tiles, row by row, into one sheet bitmap
		Bitmap sticker = Bitmap.createBitmap(2048,
				2048, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(sticker);
		int currentTileX = 0;
		int currentTileY = 0;
		// Integer division truncates: with a tile width of 300, 2048 / 300 gives 6 tiles per row
		// and 248 unused pixels on the right, and frame index 7 lands in column 1 of row 1.
		int tilesPerRow = 2048 / tileSize.getWidth();
		int totalAnimationTime = 0;
		int firstDelay = 0;
		boolean allDelaysAreSame = true;
		// The whole GIF frame is the source and is scaled into each tile-sized target rectangle.
		Rect sourceRectangle = new Rect(0, 0, width, height);
		Rect targetRectangle = new Rect();
		int[] delaysOrNull;
		int[] allDelays = new int[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			decoder.advance();
			Bitmap bm = decoder.getFrame();
			int delay = decoder.getFrameDelay();
			allDelays[frame] = delay;
			// Example: delays 100, 100, 100 keep allDelaysAreSame true with a total of 300; delays
			// 100, 100, 200 clear it with a total of 400, and then the full array is passed on.
			if (frame == 0) {
				firstDelay = delay;
			} else {
				if (allDelaysAreSame) {
					if (delay != firstDelay) {
						allDelaysAreSame = false;
					}
				}
			}
			totalAnimationTime += delay;

			// A null frame leaves its tile transparent, but the tile position still advances
			// below, so tile index and frame index stay equal.
			if (bm != null) {
				targetRectangle.set(currentTileX * tileSize.getWidth(),
						currentTileY * tileSize.getHeight(), (currentTileX + 1)
								* tileSize.getWidth(), (currentTileY + 1)
								* tileSize.getHeight());
				canvas.drawBitmap(bm, sourceRectangle, targetRectangle, null);
			}

			currentTileX++;
			if (currentTileX >= tilesPerRow) {
				currentTileX = 0;
				currentTileY++;
			}
		}

		try {
			OutputStream stickerOut;
			try {
				// If opening the file fails even after the directory is created, the catch tries
				// createNewFile and opens the stream again; failing that, the IOException gives
				// IO_ERROR.
				FileUtils.createDirectory(
						AppStoragePaths.getAnimatedStickersDir(context), true);
				stickerOut = new FileOutputStream(stickerFile);
			} catch (FileNotFoundException ex) {
				File outputFile = new File(stickerFile);
				if (!outputFile.createNewFile()) {
					throw new IOException("Couldn't manulally create file: "
							+ stickerFile);
				}
				stickerOut = new FileOutputStream(outputFile);
			}

			// The PNG is written and closed before the repository call, so that call happens only
			// once the file exists on disk.
			sticker.compress(Bitmap.CompressFormat.PNG, 90, stickerOut);
			stickerOut.close();
		} catch (IOException e) {
			Logger2.logError(TAG, "Error: ", e);
			return GifStickerStatus.IO_ERROR;
		}

		// null stands for uniform timing, where every frame has the first frame's delay; otherwise
		// the delay of each frame is passed.
		delaysOrNull = allDelaysAreSame ? null : allDelays;
		try {
			// The PNG already exists at this point, so after a failure here it is removed and a
			// retry for this url can pass the existence check.
			ContentRepository.getInstance(context).createGifSticker(context,
					url, frameCount, tileSize.getWidth(), tileSize.getHeight(),
					totalAnimationTime, delaysOrNull);
		} catch (IOException e) {
			Logger2.logError(TAG, "Failed to write sticker file.", e);
			FileUtils.deleteFile(stickerFile);
			return GifStickerStatus.IO_ERROR;
		}

		return GifStickerStatus.SUCCESS;
	}

	/**
	 * Downloads url to a new temp path and returns the file's text, or null when there is no
	 * network, the download fails or the read fails. If the temp path already exists, the download
	 * is skipped and that file is read. run() is called directly and the file is checked right
	 * afterwards, so the result relies on the download having finished when run() returns. onError
	 * deletes the partial file, so the check below turns a failed download into null.
	 */
	private static String fetchJson(Context context, String url) {
		String tempFile = AppStoragePaths.createTempPath(context);
		if (!FileUtils.pathExists(tempFile)) {
			if (!HttpUtils.isNetworkAvailable(context)) {
				return null;
			}

			new DownloadTask(url, tempFile, null, true,
					new DownloadCallback() {

						@Override
						public void onStatusChange(int status) {

						}

						@Override
						public void onSuccess(Object result) {
							handleResult((String) result);

						}

						@Override
						public void onProgress(int progress) {

						}

						public void handleResult(String result) {
							
						}

						@Override
						public void onError(Throwable e) {
							Logger2.logError(TAG, "download Error: ", e);
							ReporterHolder.getReporter().logException(e);

							FileUtils.deleteFile(tempFile);
						}
					}).run();
		}

		try {
			// A missing file is raised as an IOException so that the catch below logs it, reports
			// it, deletes the path and falls through to null.
			if (!FileUtils.pathExists(tempFile)) {
				throw new IOException(
						tempFile + ": File not found. Probably download error.");
			}
			return FileUtils.readTextFile(tempFile);
		} catch (Throwable e) {
			Logger2.logError(TAG, "Couldn't read gif requestest json:", e);
			ReporterHolder.getReporter().logException(e);
			FileUtils.deleteFile(tempFile);
		}

		return null;
	}

	/**
	 * Each JSON getter returns null instead of throwing when any node on its path is missing, so
	 * one incomplete item does not stop the whole list from being parsed.
	 */
	private static String getPreviewMp4Url(JSONObject sticker) {
		try {
			return sticker.getJSONObject("images").getJSONObject("preview")
					.getString("mp4");
		} catch (JSONException e) {

		}

		return null;
	}

	private static String getFixedHeightUrl(JSONObject sticker) {
		try {
			return sticker.getJSONObject("images").getJSONObject("fixed_height")
					.getString("url");
		} catch (JSONException e) {

		}

		return null;
	}

	private static String getFixedWidthDownsampledUrl(JSONObject sticker) {
		try {
			return sticker.getJSONObject("images")
					.getJSONObject("fixed_width_downsampled").getString("url");
		} catch (JSONException e) {

		}

		return null;
	}

	private static String getStickerId(JSONObject sticker) {
		try {
			return sticker.getString("id");
		} catch (JSONException e) {

		}

		return null;
	}

	/**
	 * Requests numberOfResults trending stickers with rating G from the base URL in remote config;
	 * returns null on fetch failure, on an invalid response or on a JSON parse error.
	 */
	public static StickerSearchResult getTrendingStickers(Context context,
			int numberOfResults) {
		MessageLogger reporter = ReporterHolder.getReporter();
		String url = RemoteConfig.getInstance().getString("smGiphyApiUrl") + "trending" + "?rating=G"
				+ "&api_key=" + "YOUR_GIPHY_API_KEY" + "&limit=" + numberOfResults;
		String text = fetchJson(context, url);

		if (text == null) {
			return null;
		}

		try {
			JSONObject root = new JSONObject(text);
			// An empty data array counts as invalid, so a request with no results returns null,
			// not an empty list, and the raw text is sent to the reporter.
			if (!root.has("data") || root.getJSONArray("data").length() == 0
					|| !root.has("meta")
					|| !root.getJSONObject("meta").has("status")
					|| root.getJSONObject("meta").getInt("status") != 200) {
				reporter.logMessage("json: " + text);
				reporter.logException(
						new RuntimeException("Invalid json response (see above)."));
				return null;
			}

			StickerSearchResult result = new StickerSearchResult();
			result.type = StickerResultType.TRENDING;
			
			result.stickers = new ArrayList();

			for (int i = 0; i < root.getJSONArray("data").length(); i++) {
				JSONObject stickerNode = root.getJSONArray("data").getJSONObject(i);

				GiphySticker sticker = new GiphySticker();
				sticker.id = getStickerId(stickerNode);
				sticker.previewMp4Url = getPreviewMp4Url(stickerNode);
				sticker.fixedWidthUrl = getFixedWidthDownsampledUrl(stickerNode);
				sticker.fixedHeightUrl = getFixedHeightUrl(stickerNode);
				result.stickers.add(sticker);
			}

			// The trending response is not read for pagination; the values are built from the
			// parsed items.
			StickerPagination pagination = new StickerPagination();
			pagination.count = result.stickers.size();
			pagination.totalCount = result.stickers.size();
			pagination.offset = 0;
			result.pagination = pagination;

			return result;
		} catch (JSONException e) {
			reporter.logMessage("Failed to parse json: " + text);
			reporter.logException(e);
		}

		return null;
	}
	
	/**
	 * Example: query "red cat", offset 25 and limit 25 append "&q=red+cat&offset=25&limit=25"
	 * after the api_key parameter. A null query adds no q parameter.
	 */
	static StickerSearchResult searchStickers(Context context, String query,
			int offset, int limit) {
		MessageLogger reporter = ReporterHolder.getReporter();
		String url = RemoteConfig.getInstance().getString("smGiphyApiUrl") + "search" + "?rating=G"
				+ "&api_key=" + "YOUR_GIPHY_API_KEY";

		if (query != null) {
			try {
				url += "&q=" + URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger2.logError(TAG, "Param encoding error: ", e);
				return null;
			}
		}

		// An offset of 0 adds no offset parameter, while limit is always appended.
		if (offset != 0) {
			url += "&offset=" + offset;
		}
		
		url += "&limit=" + limit;

		String text = fetchJson(context, url);
		if (text == null) {
			return null;
		}

		try {
			JSONObject root = new JSONObject(text);
			if (!root.has("data") || root.getJSONArray("data").length() == 0
					|| !root.has("meta")
					|| !root.getJSONObject("meta").has("status")
					|| root.getJSONObject("meta").getInt("status") != 200) {
				reporter.logMessage("json: " + text);
				reporter.logException(
						new RuntimeException("Invalid json response (see above)."));
				return null;
			}

			// The pagination object is required here; if it or any of its three keys is missing, a
			// JSONException is thrown and the method returns null.
			JSONObject pagination = root.getJSONObject("pagination");

			StickerPagination stickerPagination = new StickerPagination();
			stickerPagination.count = pagination.getInt("count");
			stickerPagination.totalCount = pagination.getInt("total_count");
			stickerPagination.offset = pagination.getInt("offset");

			StickerSearchResult result = new StickerSearchResult();
			result.type = StickerResultType.SEARCH;
			result.pagination = stickerPagination;
			result.stickers = new ArrayList();

			for (int i = 0; i < root.getJSONArray("data").length(); i++) {
				JSONObject stickerNode = root.getJSONArray("data").getJSONObject(i);

				GiphySticker sticker = new GiphySticker();
				sticker.id = getStickerId(stickerNode);
				sticker.previewMp4Url = getPreviewMp4Url(stickerNode);
				sticker.fixedWidthUrl = getFixedWidthDownsampledUrl(stickerNode);
				sticker.fixedHeightUrl = getFixedHeightUrl(stickerNode);
				result.stickers.add(sticker);
			}

			return result;
		} catch (JSONException e) {
			reporter.logMessage("Failed to parse json: " + text);
			reporter.logException(e);
		}

		return null;
	}
}
