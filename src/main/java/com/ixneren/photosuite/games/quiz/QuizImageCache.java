/*
 * Fetches a quiz question's image, and optionally its correct answer's image, into a "quiz" folder
 * under the app's external cache and reports the local paths through a ResultListener.
 * loadQuestionImages resolves both URLs with UrlResolver, passes the selected ones to
 * UrlCache.downloadAll, and matches each download result to the question or the answer by
 * comparing its URL with the resolved ones. deleteStaleImages builds cache paths with
 * UrlCache.buildCachePath from the same cacheDir and resolved URLs, and removes old files so that
 * a later load fetches them again.
 */
package com.ixneren.photosuite.games.quiz;

import levels.UrlResolver;

import app.util.FileUtils;

import android.content.Context;

import com.ixneren.common.android.UrlCache;
import com.ixneren.photosuite.games.quiz.model.Question;
import com.ixneren.photosuite.games.quiz.model.Quiz;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuizImageCache {
	
	public enum ImageSelection {
		ALL,
		QUESTION_IMAGE_ONLY
	}

	public interface ResultListener {
		void onImagesReady(String questionImagePath, String answerImagePath);
		void onImagesFailed(List<String> failedUrls);
	}

	/**
	 * Absolute path of the quiz subfolder, created in the constructor before any load or delete
	 * uses it.
	 */
	private final String cacheDir;
	private final Context appContext;
	
	public QuizImageCache(Context context) {
		cacheDir = createCacheDir(context);
		// Only the application context is kept; the passed context is used just once, to build
		// cacheDir.
		appContext = context.getApplicationContext();
	}

	private String createCacheDir(Context context) {
		String dir = FileUtils.joinPaths(context.getExternalCacheDir().getAbsolutePath(), "quiz");
		FileUtils.createDirectory(dir, false);
		return dir;
	}

	private void notifyFailed(final List<String> failedUrls, final ResultListener listener) {
		listener.onImagesFailed(failedUrls);
	}

	private void notifySucceeded(final String questionImage, final String answerImage, final ResultListener listener) {
		listener.onImagesReady(questionImage, answerImage);
	}
	
	/**
	 * A file is removed only when it exists and its last-modified time is strictly below
	 * minValidTimestamp. Both the question image and the answer image are checked, whichever
	 * selection was loaded.
	 */
	public void deleteStaleImages(Question question, long minValidTimestamp) {
		UrlResolver urlResolver = UrlResolver.get(appContext);
		List<String> imageUrls = new ArrayList<>();
				
		imageUrls.add(question.getImageUrl());
		imageUrls.add(question.getCorrectAnswer().getImageUrl());

		for (String url : imageUrls) {
			String filename = UrlCache.buildCachePath(cacheDir, urlResolver.resolve(url));
			File f = new File(filename);
			if (f.exists() && f.lastModified() < minValidTimestamp) {
				f.delete();
			}
		}
	}

	public void loadQuestionImages(final Quiz quiz, final int questionIndex, ImageSelection imageSelection, final ResultListener listener) {
		UrlCache cache = new UrlCache(appContext.getExternalCacheDir());
		List<String> imageUrls = new ArrayList<String>(2);

		Question question = quiz.getQuestions().get(questionIndex);

		UrlResolver urlResolver = UrlResolver.get(appContext);
		
		final String questionUrl = urlResolver.resolve(question.getImageUrl());
		final String answerUrl = urlResolver.resolve(question.getCorrectAnswer().getImageUrl());

		// With QUESTION_IMAGE_ONLY only the question URL is requested, so answerImage normally
		// reaches the listener as null.
		if (imageSelection == ImageSelection.QUESTION_IMAGE_ONLY) {
			imageUrls.add(questionUrl);
		} else if (imageSelection == ImageSelection.ALL) {
			imageUrls.add(questionUrl);
			imageUrls.add(answerUrl);
		}

		cache.downloadAll(appContext, imageUrls, cacheDir, 2, 10000L, new UrlCache.DownloadListener() {
			@Override
			public void onComplete(boolean successful, List<UrlCache.DownloadResult> results, List<String> failedUrls) {
				if (!successful) {
					notifyFailed(failedUrls, listener);
				} else {
					String questionImage = null;
					String answerImage = null;

					// Any result whose URL matches neither resolved URL makes the whole load
					// report failure instead of partial paths.
					for (UrlCache.DownloadResult r : results) {
						String url = r.getUrl();
						String localPath = r.getLocalPath();

						if (url.equals(questionUrl)) {
							questionImage = localPath;
						} else if (url.equals(answerUrl)) {
							answerImage = localPath;
						} else { // unknown url?!?
							notifyFailed(failedUrls, listener);
							return;
						}
					}

					notifySucceeded(questionImage, answerImage, listener);
				}
			}
		});
	}
	
	public void loadAllQuestionImages(Quiz quiz, int questionIndex, ResultListener listener) {
		loadQuestionImages(quiz, questionIndex, ImageSelection.ALL, listener);
	}

}
