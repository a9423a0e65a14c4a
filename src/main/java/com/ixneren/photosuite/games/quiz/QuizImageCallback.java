/*
 * Receives QuizImageCache results for one question and moves them to the UI thread. Ready images
 * go to SampleBitmapRunnable and failures to LoadFailedRunnable; both read this callback's
 * activity, question index and preload flag.
 */
package com.ixneren.photosuite.games.quiz;

import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.util.List;

class QuizImageCallback implements QuizImageCache.ResultListener {
	final QuizActivity quizActivity;
	final int questionIndex;
	final boolean preload;

	QuizImageCallback(QuizActivity quizActivity, int questionIndex, boolean preload) {
		this.quizActivity = quizActivity;
		this.questionIndex = questionIndex;
        this.preload = preload;
    }
	@Override
	public void onImagesReady(String largeImagePath, String originalImageFilePath) {
		boolean exists = new File(largeImagePath).exists();
		// A null original path counts as present; a missing file is only reported, and decoding is
		// still attempted.
		boolean originalExists = originalImageFilePath == null || new File(originalImageFilePath).exists();
		if (!exists || !originalExists) {
			ReporterHolder.getReporter().reportException(new IllegalStateException("Missing quiz image file "+largeImagePath+" "+originalExists));
		}
		this.quizActivity.runOnUiThread(new SampleBitmapRunnable(this, largeImagePath, originalImageFilePath));
	}

	@Override
	public void onImagesFailed(List<String> urls) {
		this.quizActivity.runOnUiThread(new LoadFailedRunnable(this));
	}
}
