/*
 * Carries an answer tapped in the next-quiz preview through the quiz-switch animation. When that
 * animation ends, the tapped index is replayed as an answer 200 ms later.
 */
package com.ixneren.photosuite.games.quiz;

import android.view.animation.Animation;

class AnswerAnimationListener implements Animation.AnimationListener {
	final QuizActivity quizActivity;
	final int index;

	AnswerAnimationListener(QuizActivity quizActivity, int index) {
		this.quizActivity = quizActivity;
		this.index = index;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		quizActivity.handler.postDelayed(new AnswerRetryRunnable(this), 200);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
