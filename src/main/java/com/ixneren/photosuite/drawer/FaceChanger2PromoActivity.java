/*
 * Plays a looping, scripted promo animation for another app and offers a download button that
 * opens that app's store page. After the player's first layout, buildScript chains seven section
 * builders on one shared TimelineBuilder. Each section starts where the previous one ended and
 * returns its own length. The finished timeline goes to the MoviePlayerView, which calls back on
 * every frame to swap the download button's background inside a highlight window, and on finish to
 * replay. On resume the activity finishes with RESULT_OK if the promoted package is already
 * installed, and otherwise restarts playback.
 */
package com.ixneren.photosuite.drawer;

import AppResources.Drawables;
import AppResources.ViewIds;
import AppResources.LayoutIds;
import AppResources.StringIds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.CyclicInterpolator;
import com.ixneren.common.android.video.AnimatedLayer;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextOverlay;
import com.ixneren.common.android.video.TimelineBuilder;

public class FaceChanger2PromoActivity extends Activity implements MoviePlayerView.PlayStateListener, MoviePlayerView.OnDrawFrameListener {

	public static final IxnerenAppInfo appInfo = IxnerenAppInfo.FACE_CHANGER2;
	public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	/**
	 * Five ARGB colours, one per coloured frame bitmap; the length of this array sets how many
	 * bitmaps buildScript creates and how many clone layers both frame sections add, so
	 * frameBitmaps must have at least this many entries.
	 */
	private static final int[] frameColors = {0xFF5E6DB5, 0xFF23A1CD, 0xFF9BBE6B, 0xFFFCB91B, 0xFFF07E4C};

	private MoviePlayerView moviePlayer;
	private AdPlacement source;
	private View downloadButton;
	/**
	 * Caches the background last applied, so onFrameDrawn touches the button only when the
	 * playhead crosses an edge of the window.
	 */
	private boolean highlighted = false;
	/**
	 * Timeline milliseconds set by addFrameRevealSection; until buildScript runs both are 0, so
	 * the test in onFrameDrawn (t >= 0 && t < 0) is never true.
	 */
	private int highlightStart;
	private int highlightEnd;
	
	/**
	 * Stays null until the first buildScript call, which creates the bitmaps once; a later rebuild
	 * reuses them instead of allocating new ones.
	 */
	private Bitmap[] frameBitmaps = null;
	private Bitmap placeholderBitmap;

	private void openStore() {
		// Passes the placement recorded in onCreate together with the promoted package name.
		AppInfo.openAppInStore(this, source, appInfo.getPackageName());
	}

	@Override
	public void onPlaybackResumed(MoviePlayerView view) {
	}

	@Override
	public void onFinish(MoviePlayerView view) {
		// Restarting at the end is what makes the promo loop endlessly.
		moviePlayer.replay();
	}

	@Override
	public void onSeekEnd(MoviePlayerView view, int newTime) {
	}

	@Override
	public void onPlaybackPaused(MoviePlayerView view, int duration) {
	}

	@Override
	public void onPlaybackStarted(MoviePlayerView view) {
	}

	@Override
	public void onFrameDrawn(MoviePlayerView view, int playheadTime) {
		// The window is half-open. With the built script it spans 21000 to 22000 ms, so a frame at
		// 21999 is highlighted and one at 22000 is not.
		boolean newHighlighted = playheadTime >= highlightStart && playheadTime < highlightEnd;
		if (newHighlighted != highlighted) {
			highlighted = newHighlighted;
			downloadButton.setBackgroundResource(newHighlighted ? Drawables.download_button_highlighted : Drawables.download_button_normal);
		}
	}

	/**
	 * Final section, placed at 19400 ms. The logo, a text line and a header slide or fade in, a
	 * pointer appears and shakes, and the five coloured clones drop into a stack. Its end state
	 * matches the start of addTextAndFramesSection: clones at (i + 1) / 6 + 0.5 and the text3
	 * overlay at 0.55. Replay therefore resumes from the same positions.
	 */
	private int addFrameRevealSection(TimelineBuilder builder, final int sectionStart) {
		int sectionDuration = 4000;
		int kMainPhase = 3500;
		int kClonesAnchor = sectionStart + kMainPhase;
		int kTextIn = sectionStart;
		int kImageIn = sectionStart + 1200;
		// Offset relative to the section, (int) (3500 * 0.6f) = 2100; phase2Start turns it into an
		// absolute time.
		int kPunch2 = (int) (kMainPhase * 0.6f);
		int phase2Start = sectionStart + kPunch2;
		
		// The logo fades and zooms in over the first 1200 ms. The clip below then holds it for the
		// remaining 4000 - 1200 = 2800 ms, up to the section end.
		AnimatedLayer emoji = builder.appendClip(Drawables.fc2_promo_logo, kTextIn, kImageIn - kTextIn);
		emoji.setZoomRange(0.1f, 0.3f);
		emoji.setAlphaRange(0f, 1f);
		emoji.setTranslationStart(0.5f, 0.35f);

		emoji = builder.appendClip(Drawables.fc2_promo_logo, kImageIn, sectionDuration - (kImageIn - sectionStart));
		emoji.setZoom(0.3f);
		emoji.setTranslationStart(0.5f, 0.35f);

		final int kHeaderBackground = 0xFF5E6DB5;

		// One overlay backs two layers: a fade-in over the first 1200 ms, then a static hold until
		// the section ends.
		TextOverlay overlay = new TextOverlay(getResources().getString(StringIds.FC2_promo_text3), 1f, 0.12f);
		overlay.withTextSizeRatio(0.07f);
		overlay.withBackgroundColor(Color.TRANSPARENT);
		AnimatedLayer topTextLayer = builder.appendSource(overlay, kTextIn, kImageIn - kTextIn);
		topTextLayer.setZoom(1f);
		topTextLayer.setTranslationStart(0.5f, 0.55f);
		topTextLayer.setAlphaRange(0f, 1f);

		topTextLayer = builder.appendSource(overlay, kImageIn, sectionDuration - (kImageIn - sectionStart));
		topTextLayer.setZoom(1f);
		topTextLayer.setTranslationStart(0.5f, 0.55f);


		overlay = new TextOverlay(getResources().getString(StringIds.FC2_promo_text4), 0.4f, 0.12f);
		overlay.withTextSizeRatio(0.1f);
		overlay.withBackgroundColor(kHeaderBackground);
		AnimatedLayer bottomTextLayer = builder.appendSource(overlay, kTextIn, kImageIn - kTextIn);
		bottomTextLayer.setZoom(0.4f);
		// Slides in horizontally from 1.5 to 0.5 while staying at height 0.7.
		bottomTextLayer.setTranslation(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());

		bottomTextLayer = builder.appendSource(overlay, kImageIn, sectionDuration - (kImageIn - sectionStart));
		bottomTextLayer.setZoom(0.4f);
		bottomTextLayer.setTranslationStart(0.5f, 0.7f);


		// The pointer fades in over 2100 ms, ending exactly at phase2Start, where the shake clip
		// takes over.
		AnimatedLayer currentResultView = builder.appendClip(Drawables.fc2_promo_pointer, kTextIn, kPunch2);
		currentResultView.setZoom(0.15f);
		currentResultView.setTranslationStart(0.7f, 0.88f);
		currentResultView.setAlphaRange(0f, 1f);

		// the download button is highlighted while the pointer shakes
		highlightStart = phase2Start - 500;
		// With the section at 19400 ms, phase2Start is 21500, so the window runs 21000 to 22000
		// ms. That is 500 ms either side of the 500 ms shake clip's start.
		highlightEnd = phase2Start + 500;

		currentResultView = builder.appendClip(Drawables.fc2_promo_pointer, phase2Start, 500);
		currentResultView.setZoom(0.15f);
		// Sharing one interpolator keeps the translation and the rotation of the shake in step.
		CyclicInterpolator shakeInterpolator = new CyclicInterpolator(3);
		currentResultView.setTranslation(0.7f, 0.88f, 0.74f, 0.92f, shakeInterpolator);
		currentResultView.setRotationWithInterpolator(0f, 20f, shakeInterpolator);


		// Starts when the shake ends and lasts 3500 - 2100 = 1400 ms, so 2100 + 500 + 1400 = 4000
		// ends the pointer with the section.
		currentResultView = builder.appendClip(Drawables.fc2_promo_pointer, phase2Start + 500, kMainPhase - kPunch2);
		currentResultView.setZoom(0.15f);
		currentResultView.setTranslationStart(0.7f, 0.88f);

		// The placeholder rises from height 1.5 to 0.5 between 2900 and 4000 ms into the section.
		AnimatedLayer fakeResultView = builder.appendBitmapClip(placeholderBitmap, sectionStart + 2900, 1100);
		fakeResultView.setZoom(1f);
		fakeResultView.setTranslation(0.5f, 1.5f, 0.5f, 0.5f, accelerateInterpolator);
		
		float kFakeResultStart = 0.5f;

		// each clone starts 100ms after the previous one and all end with the section
		int shownMs = 500;
		for (int i = 0; i < frameColors.length; ++i) {
			// Trace: i = 0 starts at anchor - 500 (section + 3000) for 1000 ms; i = 4 starts at
			// anchor - 100 for 600 ms. Both end at section + 4000.
			AnimatedLayer resultClone = builder.appendBitmapClip(frameBitmaps[i], kClonesAnchor - shownMs, shownMs + 500);
			shownMs -= 100;
			float finalPosition = (i + 1) / 6f + kFakeResultStart;
			// Expands to 7/6 + 0.52 (about 1.687) for every i, so all clones begin at one shared
			// height and drop to staggered final positions. For example, i = 0 ends near 0.667 and
			// i = 4 near 1.333.
			float previousPosition = (6 - i) / 6f + finalPosition + 0.02f;
			resultClone.setZoom(1f);
			resultClone.setTranslation(0.5f, previousPosition, 0.5f, finalPosition, accelerateInterpolator);
		}
		// Equals sectionDuration.
		return 4000;
	}
	
	/**
	 * First section, at time 0, and the reverse of the frame reveal. The clones start stacked and
	 * fly to one shared height. The text3 and text2 lines hold, then slide up out of view, and the
	 * placeholder fades out over the last 400 ms.
	 */
	private int addTextAndFramesSection(TimelineBuilder builder, int sectionStart) {
		int sectionDuration = 2000 + 400;
		// The clones' exit clips are timed from 160 ms after the section start.
		int fakeResultStart = sectionStart + 160;	
		AnimatedLayer fakeResultView = builder.appendBitmapClip(placeholderBitmap, sectionStart, 2000);
		fakeResultView.setZoom(1f);
		fakeResultView = builder.appendBitmapClip(placeholderBitmap, sectionStart + 2000, 400);
		fakeResultView.setZoom(1f);
		fakeResultView.setAlphaRange(1f, 0f);
	
		TextOverlay overlay = new TextOverlay(getResources().getString(StringIds.FC2_promo_text3), 1f, 0.12f);
		overlay.withTextSizeRatio(0.07f);
		overlay.withBackgroundColor(Color.TRANSPARENT);
		AnimatedLayer topTextLayer = builder.appendSource(overlay, sectionStart + 400, 1400);
		topTextLayer.setZoom(1f);
		topTextLayer.setTranslationStart(0.5f, 0.55f);

		// The hold ends at 1800 ms; the remaining 2400 - 1800 = 600 ms moves the line from 0.55 to
		// -0.3.
		topTextLayer = builder.appendSource(overlay, sectionStart + 1800, sectionDuration - 1800);
		topTextLayer.setZoom(1f);
		topTextLayer.setTranslation(0.5f, 0.55f, 0.5f, -0.3f, accelerateInterpolator);

		overlay = new TextOverlay(getResources().getString(StringIds.FC2_promo_text2), 0.8f, 0.14f);
		overlay.withTextSizeRatio(0.07f);
		overlay.withBackgroundColor(Color.TRANSPARENT);
		AnimatedLayer bottomTextLayer = builder.appendSource(overlay, sectionStart + 400, 1400);
		bottomTextLayer.setZoom(1f);
		bottomTextLayer.setTranslationStart(0.5f, 0.25f);

		bottomTextLayer = builder.appendSource(overlay, sectionStart + 1800, sectionDuration - 1800);
		bottomTextLayer.setZoom(1f);
		bottomTextLayer.setTranslation(0.5f, 0.25f, 0.5f, -0.55f, accelerateInterpolator);
		
		for (int i = 0; i < frameColors.length; ++i) {
			// 500 ms for i = 0 down to 100 ms for i = 4, so the last clone leaves first.
			int shownMs = (5-i)*100;
			// Lasts shownMs + 160 ms, ending exactly when the second clip for the same clone
			// starts at fakeResultStart + shownMs, so the hand-off has no gap. For i = 4 that is
			// 260 ms.
			AnimatedLayer resultClone = builder.appendBitmapClip(frameBitmaps[i], sectionStart, shownMs + 160);
			resultClone.setZoom(1f);
			float kFakeResultStart = 0.5f;
			float previousPosition = (i + 1) / 6f + kFakeResultStart;
			resultClone.setTranslationStart(0.5f, previousPosition);
			
			resultClone = builder.appendBitmapClip(frameBitmaps[i], fakeResultStart + shownMs, 400);
			resultClone.setZoom(1f);
			// The target height works out to 7/6 + 0.52 for every i, the same start height the
			// frame reveal section uses.
			resultClone.setTranslation(0.5f, previousPosition, 0.5f, (6 - i) / 6f + previousPosition + 0.02f , accelerateInterpolator);
		}
		return 2400;
	}
	
	/**
	 * Sixth section, at 13900 ms and 5500 ms long. The result image holds throughout while a badge
	 * flies in with overshoot from 900 to 2500 ms, then holds to the end. The bottom bar picks up
	 * at x = 0.1, where addFlashSection left it.
	 */
	private int addPhotoCollageSection(TimelineBuilder builder, final int sectionStart) {
		int sectionDuration = 5500;
		int kScaleUp = sectionStart + 400;
		int kShapesComeIn = sectionStart + 900;
		int kFake = sectionStart + 2500;
		
		AnimatedLayer star = builder.appendClip(Drawables.fc2_promo_result, sectionStart, sectionDuration);
		star.setZoom(1f);
		star.setTranslationStart(0.5f, 0.5f);

		AnimatedLayer smallerStar = builder.appendClip(Drawables.fc2_promo_bottom_badge, kShapesComeIn, 1600);
		smallerStar.setZoomRange(0.02f, 0.26f);
		smallerStar.setTranslation(1.2f, 0.5f, 0.51f, 0.94f, new OvershootInterpolator());
		
		smallerStar = builder.appendClip(Drawables.fc2_promo_bottom_badge, kFake, 3000);
		smallerStar.setZoom(0.26f);
		smallerStar.setTranslationStart(0.51f, 0.94f);

		// A new ARGB_8888 bitmap starts fully transparent and is never drawn on here.
		Bitmap allTransparent = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		AnimatedLayer fakeResultView = builder.appendBitmapClip(allTransparent, kFake, 3000);
		fakeResultView.setZoom(1f);
		fakeResultView.setAlphaRange(-1f, 1f);
		
		// The bar moves from 0.1 to 0.8 in 400 ms, holds until 900 ms, then drops from 0.9375 to
		// 1.3 over 300 ms.
		AnimatedLayer sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, sectionStart, 400);
		sparkle.setZoom(2f);
		sparkle.setTranslation(0.1f, 0.9375f, 0.8f, 0.9375f, FaceChanger2PromoActivity.decelerateInterpolator);

		sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, kScaleUp, 500);
		sparkle.setZoom(2f);
		sparkle.setTranslationStart(0.8f, 0.9375f);
		
		sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, kShapesComeIn, 300);
		sparkle.setZoom(2f);
		sparkle.setTranslationRange(0.8f, 0.9375f, 0.8f, 1.3f);
		
		// The tap indicator grows and fades at x = 0.28 between 400 and 900 ms.
		sparkle = builder.appendClip(Drawables.fc2_promo_tap_indicator, kScaleUp, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.28f, 0.9375f);
		
		return sectionDuration;
	}
	
	/**
	 * Second section, at 2400 ms. The screen image turns about its Y axis from 90 to 0 degrees
	 * over 800 ms and holds 500 ms. Meanwhile the bottom bar rises from 1.0625 to 0.9375 at x = 1,
	 * the position the next two sections keep it at.
	 */
	private int addSpinSection(TimelineBuilder builder, int sectionStart) {
		int sectionDuration = 1300;
		int kBlankToSparks = sectionStart + 800;
		int kSparksOut = sectionStart + 1000;

		// Length 800 matches kBlankToSparks, where the static screen clip takes over.
		AnimatedLayer topCircle = builder.appendClip(Drawables.fc2_promo_screen, sectionStart, 800);
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.5f, 0.5f);
		topCircle.setRotateY(90f, 0f);

		topCircle = builder.appendClip(Drawables.fc2_promo_screen, kBlankToSparks, 500);
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.5f, 0.5f);

		AnimatedLayer sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, sectionStart + 500, 500);
		sparkle.setZoom(2f);
		sparkle.setTranslation(1f, 1.0625f, 1f, 0.9375f, decelerateInterpolator);
		
		// Hold from 1000 to 1300 ms, the section end.
		sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, kSparksOut, 300);
		sparkle.setZoom(2f);
		sparkle.setTranslationStart(1f, 0.9375f);
		return sectionDuration;
	}
	
	/**
	 * Fifth section, at 9900 ms and 4000 ms long. It opens with the layout addZoomSection ended on
	 * and holds it until 2900 ms. The result image fades in at zoom 2.25 from 900 ms, zooms to 1
	 * at the centre over 500 ms, then holds 600 ms. The bar slides from x = 1 to 0.1 and stays
	 * there.
	 */
	private int addFlashSection(TimelineBuilder builder, final int sectionStart) {
		int sectionDuration = 4000;
		int kScaleUpSides = sectionStart + 400;
		int kFlashErase = sectionStart + 900;
		int kFlashFadeStart = sectionStart + 2900;
		int kFlashFadeFinish = sectionStart + 3400;
		
		// Lasts 2900 ms, so these four layers vanish as the result starts its zoom-out.
		AnimatedLayer topCircle = builder.appendClip(Drawables.fc2_promo_screen, sectionStart, kFlashFadeStart - sectionStart);
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.75f, 0.75f);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_icon_5, sectionStart, kFlashFadeStart - sectionStart);
		topCircle.setZoom(1.125f);
		topCircle.setTranslationStart(0.5625f, 0.5625f);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_sticker, sectionStart, kFlashFadeStart - sectionStart);
		topCircle.setZoom(0.2f);
		topCircle.setTranslationStart(0.835f, 0.45f);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_sticker, sectionStart, kFlashFadeStart - sectionStart);
		topCircle.setZoom(0.2f);
		topCircle.setTranslationStart(0.08f, 0.53f);
		topCircle.setRotation(-26f);
		topCircle.setFlipped(true);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_result, kFlashErase, 2000);
		topCircle.setZoom(2.25f);
		topCircle.setTranslationStart(1.125f, 0.375f);
		topCircle.setAlphaRange(0f, 1f);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_result, kFlashFadeStart, 500);
		topCircle.setZoomRange(2.25f, 1f);
		topCircle.setTranslationRange(1.125f, 0.375f, 0.5f, 0.5f);
		
		// Starts at 3400 and lasts 600 ms, ending at 4000 with the section.
		topCircle = builder.appendClip(Drawables.fc2_promo_result, kFlashFadeFinish, 600);
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.5f, 0.5f);
		
		AnimatedLayer sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, sectionStart, 400);
		sparkle.setZoom(2f);
		sparkle.setTranslation(1f, 0.9375f, 0.1f, 0.9375f, decelerateInterpolator);
		
		// 400 + 3600 = 4000 keeps the bar at 0.1 to the section end.
		sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, kScaleUpSides, 3600);
		sparkle.setZoom(2f);
		sparkle.setTranslationStart(0.1f, 0.9375f);

		sparkle = builder.appendClip(Drawables.fc2_promo_tap_indicator, kScaleUpSides, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.55f, 0.9375f);
		
		return sectionDuration;
	}
	
	/**
	 * Third section, at 3700 ms and 3600 ms long. After 500 ms, the eight backgrounds (1 to 4 and
	 * back) and then icons 1 to 5 fade in one after another. The last icon holds at zoom 0.75 and
	 * position 0.375, where addZoomSection takes it over.
	 */
	private int addCirclingIconsSection(TimelineBuilder builder, int sectionStart) {
		int sectionDuration = 3600;
		int kCircleFillDelay = 500;
		int kCircleFill = sectionStart + kCircleFillDelay;

		AnimatedLayer topCircle = builder.appendClip(Drawables.fc2_promo_screen, sectionStart, 3600);
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.5f, 0.5f);
		
		int[] iconBgs = new int[] {
			Drawables.fc2_promo_icon_bg_1, Drawables.fc2_promo_icon_bg_2, Drawables.fc2_promo_icon_bg_3, Drawables.fc2_promo_icon_bg_4,
			Drawables.fc2_promo_icon_bg_4, Drawables.fc2_promo_icon_bg_3, Drawables.fc2_promo_icon_bg_2, Drawables.fc2_promo_icon_bg_1
		};

		int offset = 0;
		for (int i = 0; i < iconBgs.length; ++i) {
			boolean last = i == iconBgs.length - 1;
			// Clips start 180 ms apart and each lasts 360 ms, so neighbours overlap by half. The
			// last lasts only 180 ms, so the cycle ends at kCircleFill + 1440.
			AnimatedLayer circleBg = builder.appendClip(iconBgs[i], kCircleFill + offset, last ? 180 : 360);
			circleBg.setZoom(0.75f);
			circleBg.setTranslationStart(0.375f, 0.375f);
			circleBg.setAlphaRange(0f, last ? 1f : 2f);
			offset += 180;
		}
		// After the loop offset is 1440. This extra clip fades background 1 out from 1440 to 1620,
		// and the += 360 leaves offset at 1800, where the icons start.
		AnimatedLayer circleBg = builder.appendClip(Drawables.fc2_promo_icon_bg_1, kCircleFill + offset, 180);
		circleBg.setZoom(0.75f);
		circleBg.setTranslationStart(0.375f, 0.375f);
		circleBg.setAlphaRange(1f, 0f);
		offset += 360;
		
		int[] iconRes = new int[] {
				Drawables.fc2_promo_icon_1, Drawables.fc2_promo_icon_2, Drawables.fc2_promo_icon_3, Drawables.fc2_promo_icon_4, Drawables.fc2_promo_icon_5
			};

		for (int i = 0; i < iconRes.length; ++i) {
			boolean last = i == iconRes.length - 1;
			// Starts at 1800, 1980, 2160, 2340 and 2520; the last ends at 2700.
			AnimatedLayer icon = builder.appendClip(iconRes[i], kCircleFill + offset, last ? 180 : 360);
			icon.setZoom(0.75f);
			icon.setTranslationStart(0.375f, 0.375f);
			icon.setAlphaRange(0f, last ? 1f : 2f);
			offset += 180;
		}
		
		// Starts at 500 + 2700 = 3200 and lasts 3600 - 3200 = 400 ms, ending with the section.
		AnimatedLayer icon = builder.appendClip(Drawables.fc2_promo_icon_5, kCircleFill + offset, sectionDuration - (kCircleFillDelay + offset));
		icon.setZoom(0.75f);
		icon.setTranslationStart(0.375f, 0.375f);
		
		AnimatedLayer sparkle = builder.appendClip(Drawables.fc2_promo_bottom_bar, sectionStart, 3600);
		sparkle.setZoom(2f);
		sparkle.setTranslationStart(1f, 0.9375f);

		sparkle = builder.appendClip(Drawables.fc2_promo_tap_indicator, sectionStart, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.1f, 0.9375f);
		
		return sectionDuration;
	}
	
	/**
	 * Fourth section, at 7300 ms and 2600 ms long. Over the first 400 ms the screen and icon 5
	 * scale by 1.5 together (0.375 to 0.5625, 0.75 to 1.125), keeping their relation. The two
	 * stickers then fly from the tap point to the positions addFlashSection starts with.
	 */
	private int addZoomSection(TimelineBuilder builder, int sectionStart) {
		int sectionDuration = 2600;
		int kFromResultMinZoom = sectionStart + 400;
		int kFromResultToPhotoStart = sectionStart + 650;
		// 2600 - 650 = 1950 ms, so the first sticker clip ends with the section;
		// kCompositeOutFromUp (2600 - 1050 = 1550) does the same for the second.
		int kPhotoZoomAndMoveToCenter = sectionDuration - (kFromResultToPhotoStart - sectionStart);
		int kResultCompositeOutStart = sectionStart + 1050;
		int kCompositeOutFromUp = sectionDuration - (kResultCompositeOutStart - sectionStart);
		
		AnimatedLayer topCircle = builder.appendClip(Drawables.fc2_promo_screen, sectionStart, kFromResultMinZoom - sectionStart);
		topCircle.setZoomRange(1f, 1.5f);
		topCircle.setTranslationRange(0.5f, 0.5f, 0.75f, 0.75f);

		topCircle = builder.appendClip(Drawables.fc2_promo_screen, kFromResultMinZoom, sectionDuration - (kFromResultMinZoom - sectionStart));
		topCircle.setZoom(1f);
		topCircle.setTranslationStart(0.75f, 0.75f);

		topCircle = builder.appendClip(Drawables.fc2_promo_icon_5, sectionStart, kFromResultMinZoom - sectionStart);
		topCircle.setZoomRange(0.75f, 1.125f);
		topCircle.setTranslationRange(0.375f, 0.375f, 0.5625f, 0.5625f);

		topCircle = builder.appendClip(Drawables.fc2_promo_icon_5, kFromResultMinZoom, sectionDuration - (kFromResultMinZoom - sectionStart));
		topCircle.setZoom(1.125f);
		topCircle.setTranslationStart(0.5625f, 0.5625f);

		topCircle = builder.appendClip(Drawables.fc2_promo_sticker, kFromResultToPhotoStart, kPhotoZoomAndMoveToCenter);
		topCircle.setZoomRange(0.15f, 0.20f);
		Interpolator ease = decelerateInterpolator;
		topCircle.setTranslation(0.3f, 0.9375f, 0.835f, 0.45f, ease);
		
		topCircle = builder.appendClip(Drawables.fc2_promo_sticker, kResultCompositeOutStart, kCompositeOutFromUp);
		topCircle.setZoomRange(0.15f, 0.20f);
		topCircle.setTranslation(0.3f, 0.9375f, 0.08f, 0.53f, ease);
		// Ends at -26 degrees and flipped, matching the static sticker in addFlashSection.
		topCircle.setRotationRange(0f, -26f);
		topCircle.setFlipped(true);
		
		
		topCircle = builder.appendClip(Drawables.fc2_promo_bottom_bar, sectionStart, sectionDuration);
		topCircle.setZoom(2f);
		topCircle.setTranslationStart(1f, 0.9375f);

		topCircle = builder.appendClip(Drawables.fc2_promo_tap_indicator, kFromResultMinZoom, 500);
		topCircle.setZoomRange(0.07f, 0.24f);
		topCircle.setAlphaRange(0.8f, 0.3f);
		topCircle.setTranslationStart(0.3f, 0.9375f);

		return sectionDuration;
	}
	
	/**
	 * Must run after onCreate has set moviePlayer. Section starts come out as 0, 2400, 3700, 7300,
	 * 9900, 13900 and 19400 ms; the order of calls sets both the order on screen and every start
	 * time.
	 */
	private void buildScript() {
		if (frameBitmaps == null) {
			placeholderBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			placeholderBitmap.eraseColor(0xFFA052AB);
			frameBitmaps = new Bitmap[frameColors.length];
			for (int i = 0; i < frameBitmaps.length; ++i) {
				frameBitmaps[i] = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
				frameBitmaps[i].eraseColor(frameColors[i]);
			}
		}
		
		TimelineBuilder builder = new TimelineBuilder();
		int sectionStart = 0;
		sectionStart += addTextAndFramesSection(builder, sectionStart);
		sectionStart += addSpinSection(builder, sectionStart);
		sectionStart += addCirclingIconsSection(builder, sectionStart);
		sectionStart += addZoomSection(builder, sectionStart);
		sectionStart += addFlashSection(builder, sectionStart);
		sectionStart += addPhotoCollageSection(builder, sectionStart);
		addFrameRevealSection(builder, sectionStart);
		
		// setScript receives the builder itself rather than a built result.
		moviePlayer.setScript(builder);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.fc2_promo_layout);
		
		findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Default placement, replaced when the launching intent carries a "source" extra.
		source = AdPlacement.PHOTOSUITE_DRAWER;
		  
		if (getIntent() != null &&  getIntent().hasExtra("source")) {
			source = AdPlacement.fromName(getIntent().getStringExtra("source"));
		}
		
	 
		downloadButton = findViewById(ViewIds.download_button);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnalyticsHolder.getInstance().logEvent("FaceChanger2PromoScreen_Download_Click");
				openStore();
			}
		});
		
		moviePlayer = (MoviePlayerView) findViewById(ViewIds.movie_player);
		moviePlayer.setBackgroundColor(Color.TRANSPARENT);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);
		// The listener removes itself first, so the script is built and replayed once per activity
		// instance, after the player's first layout pass.
		moviePlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
	        @Override
	        public void onGlobalLayout() {
	        	moviePlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        	buildScript();
	        	moviePlayer.replay();
	        }
	    });
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback while the screen is not in front; onResume restarts it.
		moviePlayer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the promoted app is installed by the time the user returns, the promo closes with
		// RESULT_OK; the return skips the replay.
		if (AppInfo.isAppInstalled(this, appInfo.getPackageName())) {
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}
		// Pause followed by replay restarts the animation from the beginning on each resume.
		moviePlayer.pause();
		moviePlayer.replay();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHolder.getInstance().onActivityStart(this);
		// Logged on every start, including each return from the background, labelled with the
		// placement set in onCreate.
		AnalyticsHolder.getInstance().logEventWithLabel("FaceChanger2PromoScreen_Source", source.getName());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onActivityStart in onStart.
		AnalyticsHolder.getInstance().onActivityStop(this);
	}

}
