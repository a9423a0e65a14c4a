/*
 * Runs on the UI thread once a question's images are available. It decodes the display image,
 * shows it, re-enables and reveals the answer buttons, starts the full-size decode for the answer
 * reveal, and builds a share card when needed. If decoding yields nothing, it reports this and
 * switches the image to retry mode.
 */
package com.ixneren.photosuite.games.quiz;

import AppResources.StringIds;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ReporterHolder;

class SampleBitmapRunnable implements Runnable {
	final QuizImageCallback quizImageCallback;
	final String imagePath;
	final String originalPath;

	SampleBitmapRunnable(QuizImageCallback quizImageCallback, String imagePath, String originalPath) {
        this.quizImageCallback = quizImageCallback;
        this.imagePath = imagePath;
        this.originalPath = originalPath;
    }
	@Override
	public void run() {
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imagePath, 1, 4);
		if (bitmap!=null) {
			// The first question replaces the image outright; later questions cross-fade from the
			// previous image.
			if (quizImageCallback.questionIndex ==0) {
				this.quizImageCallback.quizActivity.quizImageView.setBitmap(bitmap);
			} else {
				this.quizImageCallback.quizActivity.quizImageView.crossFadeToBitmap(bitmap);
			}
			this.quizImageCallback.quizActivity.answersEnabled = true;
			for (int i = 0; i<this.quizImageCallback.quizActivity.answerViews.length; i++) {
				this.quizImageCallback.quizActivity.answerViews[i].setVisibility(View.VISIBLE);
				// Each button grows vertically from zero to full height about its vertical centre
				// in 200 ms, staggered by 120 ms per slot: offsets 0, 120 and 240 ms.
				Animation anim = new ScaleAnimation(1,1, 0,1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setStartOffset(i*120);
				anim.setDuration(200);
				this.quizImageCallback.quizActivity.answerViews[i].startAnimation(anim);
			}
			this.quizImageCallback.quizActivity.loadQuestionBitmap(originalPath);

			// A card is built for a preloaded question, or whenever no card exists yet.
			if (this.quizImageCallback.preload||this.quizImageCallback.quizActivity.shareBitmap==null) {
				this.quizImageCallback.quizActivity.createShareImage(bitmap, this.quizImageCallback.quizActivity.quiz.getTitle().getCurrentLocaleString(), quizImageCallback.quizActivity.getString(StringIds.quiz_share_image_footer));
			}
		} else {
			ReporterHolder.getReporter().reportException(new IllegalStateException("Couldn't sample bitmap even after 4 tries. Path: "+this.imagePath));
			this.quizImageCallback.quizActivity.showRetryOnImage(this.quizImageCallback.questionIndex, this.quizImageCallback.preload);
		}
	}
}
