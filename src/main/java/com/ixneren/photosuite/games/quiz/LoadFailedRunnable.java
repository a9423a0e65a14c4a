/*
 * Posted to the UI thread when question images fail to load; passes the callback's question index
 * and preload flag to showRetryOnImage.
 */
package com.ixneren.photosuite.games.quiz;

class LoadFailedRunnable implements Runnable {private final QuizImageCallback quizImageCallback;

	LoadFailedRunnable(QuizImageCallback quizImageCallback) {
        this.quizImageCallback = quizImageCallback;
    }
	@Override
	public void run() {
		this.quizImageCallback.quizActivity.showRetryOnImage(this.quizImageCallback.questionIndex, this.quizImageCallback.preload);
	}
};
