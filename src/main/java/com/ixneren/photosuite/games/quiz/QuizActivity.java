/*
 * Runs one picture quiz at a time: each question shows an image with three answer buttons, and a
 * tap marks it solved or wrong, animates the image and moves on. After the last question a result
 * panel slides up with the score, share buttons and a preview of the next quiz. Images arrive
 * through QuizImageCache, whose callbacks run on the UI thread and write back into the
 * package-visible fields quizImageView, answerViews, answersEnabled and shareBitmap. The
 * questionStates array drives the QuestionsBar and is saved and restored with the instance state,
 * one character per question, along with the quiz id, question index, answers and whether the
 * result panel was shown.
 */
package com.ixneren.photosuite.games.quiz;

import AppResources.Colors;
import AppResources.Drawables;
import AppResources.LayoutIds;
import AppResources.SoundIds;
import AppResources.StringIds;
import AppResources.ViewIds;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.ixneren.common.android.LifecycleHooks;
import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.LaunchInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.ShareSheet;
import com.ixneren.common.android.TextLayout;
import com.ixneren.photosuite.editor.AppPackages;
import com.ixneren.photosuite.games.QuestionsBar;
import com.ixneren.photosuite.games.quiz.model.CorrectAnswer;
import com.ixneren.photosuite.games.quiz.model.Question;
import com.ixneren.photosuite.games.quiz.model.Quiz;
import app.util.AdTypeSwitches;
import links.QuizLinks;
import quizzes.QuizManager;
import sound.SoundEffects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuizActivity extends AppCompatActivity {
	public static final String TAG = QuizActivity.class.getSimpleName();
	
	/*
	 * Launch using an Intent whose extras contain: "qid" the quiz id,
	 * "ans" the answer options to show, "sa" the index of an answer to select.
	 */

	QuizImageView quizImageView;
	private View progressView;
	private ScrollView scrollView;
	private TextView titleView;
	private View answersContainer;
	/**
	 * updateAnswerViews and the answer loops index answers by these three slots, so answers needs
	 * at least three entries.
	 */
	TextView[] answerViews = new TextView[3];

	private QuizImageView nextImageView;
	private SoundEffects soundEffects;

	private TextView nextTitleView;
	private TextView[] nextAnswerViews = new TextView[3];
	Quiz quiz;
	private Quiz nextQuiz;

	private QuizImageCache imageLoader;
	/**
	 * Gate for onAnswerSelected: cleared once an answer is taken or an image fails to load, set
	 * again by showQuestion and when the question image is ready.
	 */
	boolean answersEnabled = true;
	/**
	 * One entry per question of the current quiz, rebuilt as INACTIVE by beginQuiz and pushed to
	 * the QuestionsBar by updateQuestionsBar.
	 */
	private QuestionsBar.QuestionState[] questionStates;

	private Toolbar toolbar;
	private int defaultAnswerBackground;
	/**
	 * onCreate restores this before calling beginQuiz, so a recreated activity resumes at the same
	 * question.
	 */
	private int questionIndex = 0;
	private QuestionsBar questionsBar;
	private int solvedCount;
	/**
	 * Full-size image used for the answer reveal; loadQuestionBitmap nulls it and then fills it
	 * from a background thread.
	 */
	private Bitmap questionBitmap;
	private String[] nextAnswers;
	Handler handler = new Handler();
	private String[] answers;
	private LinearLayout container;
	/**
	 * Composed share card set by the createShareImage thread; while it is null, shareQuiz shares
	 * the first question's image instead.
	 */
	Bitmap shareBitmap;
	private ShareSheet shareDialog;

	/**
	 * Resets the three buttons to the default background, fills them with three answers from
	 * getRandomAnswers and hides them, then asks QuizImageCache for the images. The buttons
	 * reappear only when SampleBitmapRunnable decodes the image. The animate argument becomes the
	 * callback's preload flag, which also forces a fresh share card.
	 */
	private void showQuestion(final int questionIndex, boolean animate) {
		this.questionIndex = questionIndex;
		Question question = quiz.getQuestions().get(questionIndex);
		questionStates[questionIndex] = QuestionsBar.QuestionState.ACTIVE;
		this.answers = question.getRandomAnswers(3);
		for (int i = 0; i<answerViews.length; i++) {
			answerViews[i].setBackgroundResource(defaultAnswerBackground);
		}
		updateAnswerViews();
		answersEnabled = true;
		for (int j = 0; j<answerViews.length; j++) {
			answerViews[j].setVisibility(View.INVISIBLE);
		}
		updateQuestionsBar();
		imageLoader.loadAllQuestionImages(quiz, questionIndex, new QuizImageCallback(this, questionIndex, animate));
	}

	/**
	 * Reached through a delayed post, so it returns if the activity is finishing or gone. With 10
	 * questions, leaving index 9 gives 10, which equals the size, so the quiz completes; otherwise
	 * the next question loads without preload.
	 */
	private void goToNextQuestion() {
		if (AppInfo.isFinishingOrDestroyed(this)) {
			return;
		}
		int nextQuestionIndex = questionIndex+1;
		if (nextQuestionIndex>= quiz.getQuestions().size()) {
			onQuizCompleted();
		} else {
			showQuestion(nextQuestionIndex, false);
		}
	}

	/**
	 * On a new thread, draws a 400 x 366 card and publishes it to shareBitmap. The card has a 40
	 * px title header, the bitmap scaled to 400 px wide from y=40, and a 26 px blue footer with
	 * the subtitle. Example: a 1000 x 750 image scales by 0.4 to 400 x 300, which fills the image
	 * area exactly. A taller image runs under the footer, which is painted afterwards.
	 */
	final void createShareImage(final Bitmap bitmap, final String title, final String subtitle) {
		//share bitmap
		Thread t = new Thread() {
			@Override
			public void run() {
				if (bitmap == null) {
					return;
				}
				int shareImageSide = 400;
				int headerHeight = 40;
				int imageAreaHeight = 300;
				int footerHeight = 26;
				Bitmap shareBitmap = Bitmap.createBitmap(shareImageSide, headerHeight + imageAreaHeight + footerHeight, Bitmap.Config.ARGB_8888);
				shareBitmap.eraseColor(0xffe0e0e0);
				Canvas canvas = new Canvas(shareBitmap);
				Paint imgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				// Only the width sets the scale, so the drawn height is height * 400 / width.
				float scale = shareImageSide / (float) bitmap.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				matrix.postTranslate(0, headerHeight);
				canvas.drawBitmap(bitmap, matrix, imgPaint);

				Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// The title starts at 28 px (0.7 of the 40 px header) before fitTextSize is given
				// 376 px (0.94 of 400) as the width.
				textPaint.setTextSize(headerHeight * 0.7f);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				textPaint.setColor(Color.BLACK);

				TextLayout.fitTextSize(textPaint, title, shareImageSide * 0.94f);
				float x = TextLayout.alignX(0, shareImageSide, TextLayout.HorizontalAlign.CENTER, textPaint, title);
				float y = TextLayout.alignY(0, headerHeight, TextLayout.VerticalAlign.CENTER, textPaint);

				canvas.drawText(title, x, y, textPaint);

				Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				bgPaint.setStyle(Paint.Style.FILL);
				bgPaint.setColor(0xff069bf7);
				canvas.drawRect(0, headerHeight + imageAreaHeight, shareImageSide, headerHeight + imageAreaHeight + footerHeight,
								bgPaint);
				// The footer text is 15.6 px, 0.6 of the 26 px footer height.
				textPaint.setTextSize(26 * 0.6f);
				textPaint.setTypeface(Typeface.DEFAULT);
				textPaint.setColor(Color.WHITE);
				float subTextX = TextLayout.alignX(0, shareImageSide, TextLayout.HorizontalAlign.CENTER, textPaint, subtitle);
				float subTextY = TextLayout.alignY(headerHeight + imageAreaHeight,
								headerHeight + imageAreaHeight + footerHeight, TextLayout.VerticalAlign.CENTER,
								textPaint);
				canvas.drawText(subtitle, subTextX, subTextY, textPaint);

				// The 3 px border is drawn last so it lies on top of the header, image and footer.
				bgPaint.setStyle(Paint.Style.STROKE);
				bgPaint.setStrokeWidth(3);
				bgPaint.setColor(0xff0483d1);

				canvas.drawRect(0,0,shareImageSide, headerHeight+imageAreaHeight+footerHeight, bgPaint);
				QuizActivity.this.shareBitmap = shareBitmap;
			}
		};
		t.start();
	}

	private Question getCurrentQuestion() {
		return quiz.getQuestions().get(questionIndex);
	}

	/**
	 * Nulls the previous bitmap first so an old image is never revealed for this question, then
	 * decodes on a new thread. decodeFile yields null for a file it cannot decode.
	 */
	final void loadQuestionBitmap(final String path) {
		questionBitmap = null;
		new Thread() {
			@Override
			public void run() {
				questionBitmap = BitmapFactory.decodeFile(path);
			}
		}.start();
	}

	/**
	 * Scores a tap once: it reports the answer, colours the button, updates the question state and
	 * solvedCount, then disables answers. It animates questionBitmap using the CorrectAnswer's
	 * centre, scale and alpha, and schedules the next question 300 ms after the animation.
	 * Example: a correct tap animates for 500 ms and advances at 800 ms; a wrong tap animates for
	 * 600 ms and advances at 900 ms.
	 */
	final void onAnswerSelected(int idx) {
		if (!answersEnabled) {
			return;
		}
		QuizManager.getInstance(this).onQuestionAnswered(quiz.getQuizId(), questionIndex);
		TextView answerView = answerViews[idx];
		boolean correctAnswer = getCurrentQuestion().isCorrectAnswer(answers[idx]);
		if (correctAnswer) {
			answerView.setBackgroundResource(Colors.answer_correct);

			questionStates[questionIndex] = QuestionsBar.QuestionState.SOLVED;
			solvedCount++;
			playCorrectSound();
		} else {
			answerView.setBackgroundResource(Colors.answer_wrong);
			questionStates[questionIndex] = QuestionsBar.QuestionState.WRONG_ANSWER;
			playWrongSound();
		}
		updateQuestionsBar();
		// Later taps return at the top until showQuestion re-enables answers, so a question cannot
		// be counted twice.
		answersEnabled = false;

		final int animationDuration = correctAnswer ? 500 : 600;
		CorrectAnswer correctAnswerModel = quiz.getQuestions().get(questionIndex).getCorrectAnswer();
		quizImageView.setBitmapAnimated(questionBitmap,
						correctAnswerModel.getCenterX(),
						correctAnswerModel.getCenterY(),
						correctAnswerModel.getScale(),
						0,
						correctAnswerModel.getAlpha(),
						animationDuration
		);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goToNextQuestion();
			}
		}, animationDuration+300);
	}

	/**
	 * Finds the clicked view's slot by identity; a view that is not an answer button does nothing.
	 */
	private void onAnswerViewClicked(View v) {
		for (int i=0; i<answerViews.length; i++) {
			if (v==answerViews[i]) {
				onAnswerSelected(i);
				break;
			}
		}
	}

	private void onQuizCompleted() {
		QuizManager.getInstance(this).onQuizCompleted(quiz.getQuizId());
		playFinishedSound();
		showResult();
	}

	/**
	 * Makes the image a retry button after a load failure. Answers stay disabled until a tap
	 * clears the image and calls showQuestion again with the same index and preload flag, which
	 * restarts the image load.
	 */
	final void showRetryOnImage(final int questionIndex, final boolean preload) {
		quizImageView.setClickable(true);
		quizImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quizImageView.setClickable(false);
				quizImageView.setBitmap(null);
				showQuestion(questionIndex, preload);
			}
		});

		quizImageView.setBitmapLoadFailed(true);
		answersEnabled = false;
	}

	private void playCorrectSound() {
		playSound(SoundIds.SOUND_Q_CORRECT);
	}

	private void playFinishedSound() {
		playSound(SoundIds.SOUND_Q_CLAP);
	}

	private void playSound(int soundId) {
		this.soundEffects.play(soundId);
	}

	private void playWrongSound() {
		playSound(SoundIds.SOUND_Q_WRONG);
	}

	private void startQuiz() {
		beginQuiz(0, null);
	}

	/**
	 * Resets the screen for a quiz starting at startQuestionIndex. It hides the result panel,
	 * shows the question area, sets every state to INACTIVE, shows initialBitmap as a placeholder
	 * and loads the question with preload set. A null quiz is reported and the activity finishes.
	 */
	private void beginQuiz(int startQuestionIndex, Bitmap initialBitmap) {
		scrollView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		if (quiz == null) {
			ReporterHolder.getReporter().reportException(new IllegalStateException("null quiz to prepare"));
			finish();
			return;
		}
		String title = quiz.getTitle().getCurrentLocaleString();
		titleView.setText(title);
		questionStates = new QuestionsBar.QuestionState[quiz.getQuestions().size()];
		for (int i = 0; i< questionStates.length; i++) {
			questionStates[i] = QuestionsBar.QuestionState.INACTIVE;
		}
		// A null bitmap leaves the image empty until the question loads; playAnotherQuiz passes
		// the preview image so it stays visible.
		quizImageView.setBitmap(initialBitmap);
		showQuestion(startQuestionIndex, true);
		// Resetting after showQuestion is harmless because showQuestion does not touch
		// solvedCount; onCreate recounts it when restoring states.
		solvedCount = 0;
		// Only a start at index 0 is reported as a new start, so a restored mid-quiz session is
		// not counted again.
		if (startQuestionIndex ==0) {
			QuizManager.getInstance(this).onQuizStarted(quiz.getQuizId());
		}
	}

	private void retryQuiz() {
		startQuiz();
	}

	/**
	 * Sets up three share buttons. One is for the first installed app found from a fixed
	 * two-package list, with its icon and label. One is for the Facebook app, hidden when that
	 * package is missing. The "more" button opens the general share sheet.
	 */
	private void setupShareButtons() {
		PackageManager pm = getPackageManager();

		View whatsAppButton = findViewById(ViewIds.share_app_button);

		final ApplicationInfo whatsappApp = AppPackages.findInstalledApp(this, new String[]{
						"com.whatsapp",
						"com.tencent.mm"
		});
		if (whatsappApp == null) {
			whatsAppButton.setVisibility(View.GONE);
		} else {
			ImageView imageView = (ImageView) whatsAppButton.findViewById(ViewIds.share_app_icon);
			TextView textView = (TextView) whatsAppButton.findViewById(ViewIds.share_app_label);
			imageView.setImageDrawable(whatsappApp.loadIcon(pm));
			textView.setText(whatsappApp.loadLabel(pm));

			whatsAppButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareQuiz(whatsappApp);
				}
			});
		}

		View facebookButton = findViewById(ViewIds.share_facebook_button);
		try {
			ApplicationInfo fbAppInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			ImageView imageView = (ImageView) findViewById(ViewIds.share_facebook_icon);
			TextView textView = (TextView) findViewById(ViewIds.share_facebook_label);

			imageView.setImageDrawable(fbAppInfo.loadIcon(pm));
			textView.setText(fbAppInfo.loadLabel(pm));
			facebookButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareViaFacebook();
				}
			});
		} catch (PackageManager.NameNotFoundException nnfe) {
			facebookButton.setVisibility(View.GONE);
		}

		View moreButton = findViewById(ViewIds.share_more_button);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareQuiz(null);
			}
		});
	}

	/**
	 * Shares an image plus a store link. The image is shareBitmap written as JPEG quality 90, or
	 * the first question's image when no card exists or writing fails. With app set, the intent is
	 * limited to that package; with null, a ShareSheet opens. Either path records the target with
	 * QuizManager.
	 */
	private void shareQuiz(final ApplicationInfo app) {
		ArrayList<Uri> uris = new ArrayList<>();
		if (shareBitmap == null) {
			uris.add(AppStoragePaths.getFileUri(this, new File(quiz.getQuestions().get(0).getImageUrl())));
		} else {
			// The file name is fixed, so each share overwrites the previous card in the external
			// cache.
			File file = new File(getExternalCacheDir(), "quizShare.jpg");

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				uris.add(AppStoragePaths.getFileUri(this, file));
			} catch (IOException e) {
				uris.add(AppStoragePaths.getFileUri(this, new File(quiz.getQuestions().get(0).getImageUrl())));
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						//not interesting
					}
				}
			}
		}
		// The referrer is URL-encoded (%3D is '=', %26 is '&'), so utm_source, utm_campaign and
		// ixnerenLink (the quiz id) arrive together as one referrer value.
		String link = "https://play.google.com/store/apps/details?id=YOUR_APP_ID&referrer=utm_source%3D"
						+ AdPlacement.QUIZ_SHARE.getUtmSource() + "%26utm_campaign%3D" +
						AppInfo.getUtmCampaign(this) +
						"%26scoompaLink%3D" + quiz.getQuizId();

		if (app != null) {
			Intent i = AppInfo.createShareIntent(this, uris, link);
			i.setPackage(app.packageName);
			startActivity(i);
			QuizManager.getInstance(this).onQuizShared(quiz.getQuizId(), app.packageName);
		} else {
			//More options
			shareDialog = ShareSheet.create(this, null, uris, getString(StringIds.quiz_share_title), link, ShareSheet.ShareType.PHOTO);
			QuizManager.getInstance(this).onQuizShared(quiz.getQuizId(), "dialog");
		}
	}

	/**
	 * Does nothing when AppInviteDialog.canShow() is false, and records the share only when the
	 * dialog is shown.
	 */
	private void shareViaFacebook() {
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
							.setApplinkUrl(QuizLinks.getAppLinkUrl(this, quiz))
							.build();
			AppInviteDialog.show(this, content);
			QuizManager.getInstance(this).onQuizShared(quiz.getQuizId(), "fbAppInvite");
		}
	}

	/**
	 * Writes the answers into the buttons and sizes their row from the longest answer: 48 dp under
	 * 18 characters, otherwise 56 dp. Example: answers of 5, 12 and 20 characters give maxLength
	 * 20, so 56 dp. Layout is requested only when the height changes.
	 */
	private void updateAnswerViews() {
		int maxLength = 0;
		for (int i = 0; i<answerViews.length; i++) {
			answerViews[i].setText(answers[i]);
			maxLength = Math.max(maxLength, answers[i].length());
		}
		int dp = maxLength<18 ? 48 : 56;
		int newHeight = (int)DensityUtils.dpToPx(this, dp);
		if (answersContainer.getLayoutParams().height != newHeight) {
			answersContainer.getLayoutParams().height = newHeight;
			answersContainer.requestLayout();
		}
	}

	/**
	 * Fills the result panel and slides it up. The headline comes from the solved ratio: up to
	 * 0.30, up to 0.6, up to 0.95, or above. Example: 7 of 10 is 0.7, giving the high headline and
	 * no icon; 10 of 10 is 1.0, giving the perfect headline and the icon.
	 */
	private void showResult() {
		TextView solvedTextView = findViewById(ViewIds.result_score);
		solvedTextView.setText(getString(StringIds.quiz_result_score, solvedCount+"/"+quiz.getQuestions().size()));

		float perc = solvedCount/((float)quiz.getQuestions().size());

		TextView headlineView = (TextView)findViewById(ViewIds.result_headline);
		ImageView resultIconView = (ImageView)findViewById(ViewIds.result_icon);

		if (perc <=0.30f) {
			headlineView.setText(StringIds.quiz_result_low);
		} else if (perc <=0.6f) {
			headlineView.setText(StringIds.quiz_result_medium);
		} else if (perc <=0.95f) {
			headlineView.setText(StringIds.quiz_result_high);
		} else {
			headlineView.setText(StringIds.quiz_result_perfect);
		}

		if (perc <=0.95f) {
			resultIconView.setVisibility(View.GONE);
		} else {
			resultIconView.setVisibility(View.VISIBLE);
			// The fly-in needs the view to be measured; with width 0, as when onCreate calls this
			// before layout, the icon just appears.
			if (progressView.getWidth()>0) {
				AnimationSet as = new AnimationSet(true);
				// The icon enters from one view-width to the left and a quarter-height down,
				// shrinking from 3x, turning from 60° and fading in over 700 ms after a 200 ms
				// delay.
				as.addAnimation(new TranslateAnimation(-progressView.getWidth(), 0, progressView.getHeight()/4, 0));
				as.addAnimation(new ScaleAnimation(3,1, 3,1));
				as.addAnimation(new RotateAnimation(60, 0));
				as.addAnimation(new AlphaAnimation(0,1));
				as.setDuration(700);
				as.setStartOffset(200);
				resultIconView.startAnimation(as);
			}
		}


		final View nextPanel = findViewById(ViewIds.next_quiz_panel);
		// The preview views and their listeners are bound only on the first call and reused later.
		if (nextImageView == null) {
			//init nextViews
			nextImageView = (QuizImageView)nextPanel.findViewById(ViewIds.quiz_image);
			nextTitleView = (TextView)nextPanel.findViewById(ViewIds.quiz_title);

			nextAnswerViews[0] = (TextView)nextPanel.findViewById(ViewIds.answer_1);
			nextAnswerViews[1] = (TextView)nextPanel.findViewById(ViewIds.answer_2);
			nextAnswerViews[2] = (TextView)nextPanel.findViewById(ViewIds.answer_3);
			for (int i=0; i<nextAnswerViews.length; i++) {
				final int index = i;
				nextAnswerViews[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playAnotherQuiz(index);
					}
				});
			}
			//non question click
			nextPanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1 starts the next quiz without answering; a preview answer tap passes its
					// slot index instead.
					playAnotherQuiz(-1);
				}
			});
		}

		// The next quiz is fetched once and kept, so repeated results and a restored id show the
		// same quiz.
		if (nextQuiz == null && QuizManager.getInstance(this).hasNextQuiz()) {
			nextQuiz = QuizManager.getInstance(this).getNextQuiz();
		}

		if (nextQuiz != null) {
			nextPanel.setVisibility(View.VISIBLE);
			nextTitleView.setText(nextQuiz.getTitle().getCurrentLocaleString());
			nextImageView.setBitmap(null);
			// Kept so playAnotherQuiz can show the same options the preview showed.
			nextAnswers = nextQuiz.getQuestions().get(0).getRandomAnswers(3);
			for (int i=0; i<nextAnswerViews.length; i++) {
				nextAnswerViews[i].setText(nextAnswers[i]);
			}
			// A failure to load the preview image hides the whole preview panel.
			imageLoader.loadAllQuestionImages(nextQuiz, 0, new QuizImageCache.ResultListener() {
				@Override
				public void onImagesReady(final String largeImagePath, final String originalImageFilePath) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = BitmapFactory.decodeFile(largeImagePath);
							nextImageView.setBitmap(bitmap);
						}
					});
				}

				@Override
				public void onImagesFailed(List<String> urls) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nextImageView.setBitmapLoadFailed(false);
							nextPanel.setVisibility(View.GONE);
						}
					});
				}
			});
		} else {
			nextPanel.setVisibility(View.GONE);
		}


		//show results
		scrollView.setVisibility(View.VISIBLE);
		// Slides the panel up by progressView's height over 300 ms; progressView is hidden only
		// when the slide ends, so it stays behind the panel while moving.
		final TranslateAnimation slideAnimation = new TranslateAnimation(0, 0,
						progressView.getHeight(), 0);
		slideAnimation.setDuration(300);
		slideAnimation.setInterpolator(new DecelerateInterpolator());
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				progressView.setVisibility(View.INVISIBLE);
			}
		});
		// Resets the scroll so the panel starts at its top even after an earlier result.
		scrollView.scrollTo(0,0);
		scrollView.startAnimation(slideAnimation);

	}

	/**
	 * Starts the previewed quiz. The main image animates from the preview's window position and
	 * width ratio back to its own place over 300 ms. Example: a 200 px preview at (40, 900) and a
	 * 400 px main image at (0, 100) start at scale 0.5 with offset (40, 800). The width ratio is
	 * used for both axes, pivoting on the top-left corner.
	 */
	private void playAnotherQuiz(int answerSelected) {
		if (nextQuiz == null) {
			return;
		}
		AnalyticsHolder.getInstance().logEvent("quizStartAnother", quiz.getQuizId());

		int originLoc[] = new int[2];
		int destLoc[] = new int[2];
		quizImageView.getLocationInWindow(originLoc);
		nextImageView.getLocationInWindow(destLoc);
		float scaleX = nextImageView.getWidth()/(float)quizImageView.getWidth();
		float scaleStartX = destLoc[0] - originLoc[0];
		float scaleStartY = destLoc[1] - originLoc[1];
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(scaleX, 1,
						scaleX, 1,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
		set.addAnimation(new TranslateAnimation(scaleStartX, 0,
						scaleStartY, 0));
		set.setDuration(300);
		// A tapped preview answer is replayed through the listener once the animation ends.
		if (answerSelected>=0) {
			set.setAnimationListener(new AnswerAnimationListener(this, answerSelected));
		}
		quizImageView.startAnimation(set);

		quiz = nextQuiz;
		beginQuiz(0, nextImageView.getBitmap());
		// Cleared only after beginQuiz has used it, so the next result screen fetches a new quiz.
		nextQuiz = null;
		// Replaces the answers showQuestion just picked with the preview's, so the buttons match
		// what was tapped.
		answers = nextAnswers;
		updateAnswerViews();
	}

	private void updateQuestionsBar() {
		this.questionsBar.setQuestions(questionStates);
	}

	/**
	 * Back first closes an open share sheet and leaves the activity only when none is showing.
	 */
	@Override
	public void onBackPressed() {
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
			shareDialog = null;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the screen and restores or starts a quiz. Saved state takes priority over launch
	 * extras, and the quiz id must resolve or the activity finishes. After beginQuiz it reapplies
	 * saved answers and states, recounts solvedCount, reopens the results if they were shown, and
	 * can select an answer 300 ms later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_quiz);
		LifecycleHooks.getHook().attach(this);
		container = (LinearLayout) findViewById(ViewIds.root_container);

		soundEffects = new SoundEffects(this, new int[]{
						SoundIds.SOUND_Q_CLAP,
						SoundIds.SOUND_Q_CORRECT,
						SoundIds.SOUND_Q_WRONG,
		}, 1);


		Intent intent = getIntent();
		new LaunchInfo(intent).trackLaunch("Quiz");
		Bundle extras = intent.getExtras();

		// Returning here leaves quiz, imageLoader and the views unset; onSaveInstanceState checks
		// quiz for null.
		if (!QuizManager.getInstance(this).isLoaded()) {
			return;
		}

		String quizId = null;
		String nextQuizId = null;
		String answersStates = null;
		int selectedAnswer = -1;
		boolean end = false;
		String[] answers = null;

		if (savedInstanceState!=null) {
			quizId = savedInstanceState.getString("qz");
			nextQuizId = savedInstanceState.getString("nid");
			questionIndex = savedInstanceState.getInt("qs");
			answers = savedInstanceState.getStringArray("ans");
			answersStates = savedInstanceState.getString("as");
			end = savedInstanceState.getBoolean("end");
		} else if (extras != null) {
			quizId = extras.getString("qid");
			answers = extras.getStringArray("ans");
			// -1 means no answer is preselected; only an index within this.answers is used below.
			selectedAnswer = extras.getInt("sa", -1);
		}



		quiz = QuizManager.getInstance(this).getQuiz(quizId);

		if (quiz == null) {
			String msg = "No such quiz: "+quizId;
			Logger2.log(TAG, msg);
			finish();
			ReporterHolder.getReporter().reportException(new IllegalArgumentException(msg));
			return;
		}

		//next quiz
		if (nextQuizId != null && QuizManager.getInstance(this).hasQuiz(nextQuizId)) {
			nextQuiz = QuizManager.getInstance(this).getQuiz(nextQuizId);
		}

		imageLoader = new QuizImageCache(this);

		toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		defaultAnswerBackground = Drawables.answer_background;
		toolbar.setNavigationIcon(Drawables.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		progressView = findViewById(ViewIds.quiz_progress);

		scrollView = (ScrollView) findViewById(ViewIds.result_scroll);

		questionsBar = (QuestionsBar) findViewById(ViewIds.questions_bar);

		final View questionLayout = findViewById(ViewIds.question_layout);
		quizImageView = (QuizImageView) questionLayout.findViewById(ViewIds.quiz_image);
		titleView = (TextView) questionLayout.findViewById(ViewIds.quiz_title);
		answersContainer = questionLayout.findViewById(ViewIds.answers_container);
		answerViews[0] = (TextView) questionLayout.findViewById(ViewIds.answer_1);
		answerViews[1] = (TextView) questionLayout.findViewById(ViewIds.answer_2);
		answerViews[2] = (TextView) questionLayout.findViewById(ViewIds.answer_3);
		for (int i=0; i<answerViews.length; i++) {
			answerViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onAnswerViewClicked(v);
				}
			});
		}
		View retryView = findViewById(ViewIds.retry_button);
		retryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent("quizRetryClick", quiz.getQuizId());
				retryQuiz();
			}
		});


		setupShareButtons();

		// questionIndex is 0 on a fresh launch and the saved index on recreation.
		beginQuiz(questionIndex, null);
		// Saved or passed answers replace those showQuestion picked, so the same options reappear.
		if (answers!=null && answers.length>0) {
			this.answers = answers;
			updateAnswerViews();
		}
		if (answersStates != null) {
			solvedCount = 0;
			// One character per question, written by onSaveInstanceState for the same quiz, so the
			// length matches questionStates.
			for (int i=0; i<answersStates.length(); i++) {
				questionStates[i] = QuestionsBar.QuestionState.fromChar(answersStates.charAt(i));
				if (questionStates[i] == QuestionsBar.QuestionState.SOLVED) {
					solvedCount++;
				}
			}
		}
		if (end) {
			showResult();
		}

		// The bounds check uses this.answers, which by now holds either the passed answers or
		// those showQuestion picked.
		if (selectedAnswer>=0 && selectedAnswer<this.answers.length) {
			final int index = selectedAnswer;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onAnswerSelected(index);
				}
			}, 300);
		}


		if (AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.NATIVE)) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundEffects.release();
	}

	/**
	 * Skips saving when onCreate returned before a quiz was set up. "end" records whether the
	 * result panel is visible, so onCreate reopens it.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		if (quiz == null || questionStates == null) {
			return;
		}
		saveState.putString("qz", quiz.getQuizId());
		if (nextQuiz!=null) {
			saveState.putString("nid", nextQuiz.getQuizId());
		}
		saveState.putInt("qs", questionIndex);
		saveState.putStringArray("ans", answers);
		StringBuilder sb = new StringBuilder();
		for (QuestionsBar.QuestionState state : questionStates) {
			sb.append(state.toChar());
		}
		saveState.putString("as", sb.toString());
		saveState.putBoolean("end", scrollView.getVisibility()==View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHolder.getInstance().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHolder.getInstance().activityStopped(this);
	}
}
