/*
 * Posted by AnswerAnimationListener; submits its stored answer index to onAnswerSelected, which
 * returns early while answers are disabled.
 */
package com.ixneren.photosuite.games.quiz;

class AnswerRetryRunnable implements Runnable {private final AnswerAnimationListener animationListener;

	AnswerRetryRunnable(AnswerAnimationListener animationListener) {
        this.animationListener = animationListener;
    }
	@Override
	public void run() {
		this.animationListener.quizActivity.onAnswerSelected(this.animationListener.index);
	}
};
