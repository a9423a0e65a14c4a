/*
 * Plays a looping animated promotion for another app inside a MoviePlayerView and offers a button
 * that opens that app's store page. buildScript chains seven scene builders onto one
 * TimelineBuilder and hands the result to the player. Each builder takes the running start time
 * and returns its own length, so the next scene starts where the previous one ends. While playing,
 * onFrameDrawn checks each frame time against a window recorded by buildMainScene and swaps the
 * open button's background when a frame enters or leaves it. onFinish replays, and onResume closes
 * the activity with RESULT_OK once the promoted package is installed.
 */
package com.ixneren.photosuite.drawer;

import AppResources.Drawables;
import AppResources.LayoutIds;
import AppResources.StringIds;
import AppResources.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.CyclicInterpolator;
import com.ixneren.common.android.video.AnimatedLayer;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextOverlay;
import com.ixneren.common.android.video.TimelineBuilder;

/**
 * Registers itself as both the play-state listener and the per-frame listener of the player, so it
 * can loop playback and drive the button highlight.
 */
public class FaceEditorPromoActivity extends Activity implements MoviePlayerView.PlayStateListener, MoviePlayerView.OnDrawFrameListener {
	/**
	 * The promoted app; its package name drives both the installed check in onResume and the store
	 * page opened by the button.
	 */
	private static final IxnerenAppInfo appInfo = IxnerenAppInfo.FACE_EDITOR;
	private MoviePlayerView moviePlayer;
	/**
	 * Placement passed to the store-page call; it defaults to PHOTOSUITE_DRAWER and the "source"
	 * intent extra can override it.
	 */
	private AdPlacement source;
	private View promoButton;
	/**
	 * Last background state applied to promoButton, kept so that onFrameDrawn resets the
	 * background only when the state flips.
	 */
	private boolean highlighted = false;
	/**
	 * Absolute timeline times, including every earlier scene's length, that bound the highlight
	 * window; both stay 0 until buildMainScene runs, so no frame can fall inside the window before
	 * the script exists.
	 */
	private int highlightStart;
	private int highlightEnd;
	
	/**
	 * The statue stays for the whole 2500 while the frame moves between two positions during
	 * 0–1200. The length is returned as the literal 2500, which matches the statue clip, so
	 * buildScript starts the next scene at 2500 whatever duration is set to.
	 */
	private int buildIntroScene(TimelineBuilder script, int timeOffset) {
		
		final float STATUE_SIZE = 1;
		final float STATUE_END_X = .5f;
		final float STATUE_END_Y = .5f;
		
		final int IMG_STATUE = Drawables.promo_statue;

		final int IMG_FACE_FRONT = Drawables.promo_face_front;
		
		int thisTime = timeOffset - 0;
		
		int duration = 2500;
		AnimatedLayer statueLayer = script.appendClip(IMG_STATUE, thisTime, duration);
		statueLayer.setZoom(STATUE_SIZE);
		statueLayer.setTranslationStart(STATUE_END_X, STATUE_END_Y);
		
		int face2OutTime = 600;
		
		// The front face covers 600–1200, leaves only the statue from 1200 to 1800, then returns
		// for 1800–2400 in faceInLayer.
		AnimatedLayer face2OutLayer = script.appendClip(IMG_FACE_FRONT, thisTime + face2OutTime, face2OutTime);
		face2OutLayer.setZoom(STATUE_SIZE);
		face2OutLayer.setTranslationStart(STATUE_END_X, STATUE_END_Y);

		AnimatedLayer faceInLayer = script.appendClip(IMG_FACE_FRONT, thisTime + face2OutTime + 1200, face2OutTime);
		faceInLayer.setZoom(STATUE_SIZE);
		faceInLayer.setTranslationStart(STATUE_END_X, STATUE_END_Y);
		
		AnimatedLayer frameInLayer = script.appendClip(Drawables.promo_frame, thisTime , 1200);
		frameInLayer.setZoom(2f);
		frameInLayer.setTranslationRange(0.25f, 0.9375f, 0.25f, 1.1875f);
		
		return 2500;
	}

	/**
	 * Last scene in buildScript, whose return value is ignored there, so nothing is chained after
	 * it. The side face fades to 0.6 alpha over the first 1000 and then holds. The sparkles grow
	 * and fade in for three turns (0–1200), make one more turn (1200–1600), then sit still;
	 * sparkle3's length is 3000 − (1200 + 400) = 1400, so it ends at 3000.
	 */
	private int buildMainScene(TimelineBuilder script, int timeOffset) {
		
		final float STATUE_SIZE = 1;
		final float STATUE_END_X = .5f;
		final float STATUE_END_Y = .5f;
		final int TEXT_BG_COLOR = 0;
		final float TEXT_LINE_HEIGHT_FACTOR = 0.12f;
		final float TEXT_START_X = .5f;
		final float TEXT_START_Y = .55f;
		
		final int IMG_STATUE = Drawables.promo_statue;

		
		final int IMG_FACE_SIDE = Drawables.promo_face_side;
		final int IMG_SPAKRLES = Drawables.promo_sparkles;
		
		final float LOGO_SIZE = .4f;
		final float LOGO_END_X = .5f;
		final float LOGO_END_Y = .7f;
		final int LOGO_BG_COLOR = 0xffba1ca9;
		int thisTime = timeOffset - 0;
		
		int duration = 3000;
		AnimatedLayer statueLayer = script.appendClip(IMG_STATUE, thisTime, duration);
		statueLayer.setZoom(STATUE_SIZE);
		statueLayer.setTranslationStart(STATUE_END_X, STATUE_END_Y);
		
		int face1InTime = 1000;
		AnimatedLayer face1InLayer = script.appendClip(IMG_FACE_SIDE, thisTime + 0, 1000);
		face1InLayer.setZoom(STATUE_SIZE);
		face1InLayer.setTranslationStart(STATUE_END_X, STATUE_END_Y);
		face1InLayer.setAlphaRange(0, 0.6f);
		
		AnimatedLayer face1Layer = script.appendClip(IMG_FACE_SIDE, thisTime + face1InTime, 2000);
		face1Layer.setZoom(STATUE_SIZE);
		face1Layer.setTranslationStart(STATUE_END_X, STATUE_END_Y);
		face1Layer.setAlphaStart(0.6f);
		
		int sparkleDur = 400;
		
		int sparkleStart=1200;
		
		AnimatedLayer sparkle1Layer = script.appendClip(IMG_SPAKRLES, thisTime + 0, 1200);
		sparkle1Layer.setZoomRange(0.1f, 0.3f);
		sparkle1Layer.setAlphaRange(0, 1f);
		sparkle1Layer.setTranslationStart(.5f, .35f);
		sparkle1Layer.setRotationRange(0, 360 * 3);
					
		AnimatedLayer sparkle2Layer = script.appendClip(IMG_SPAKRLES, thisTime + sparkleStart, sparkleDur);
		sparkle2Layer.setRotationRange(0, 360);
		sparkle2Layer.setZoom(0.3f);
		sparkle2Layer.setTranslationStart(.5f, .35f);
		
		AnimatedLayer sparkle3Layer = script.appendClip(IMG_SPAKRLES, thisTime + sparkleStart + sparkleDur, duration-(sparkleStart+sparkleDur));
		sparkle3Layer.setZoom(0.3f);
		sparkle3Layer.setTranslationStart(.5f, .35f);
		
		// The title text and the logo text each get an animated 0–1200 clip and a static 1200–3000
		// clip that share one TextOverlay. The title fades in while the logo text slides from x
		// 1.5 to 0.5 with deceleration.
		TextOverlay titleTextObj = new TextOverlay(getResources().getString(StringIds.promo_title), 1.0f, TEXT_LINE_HEIGHT_FACTOR);
		titleTextObj.withTextSizeRatio(0.07f);
		titleTextObj.withBackgroundColor(TEXT_BG_COLOR);
		AnimatedLayer titleText1 = script.appendSource(titleTextObj, thisTime + 0, 1200);
		titleText1.setZoom(STATUE_SIZE);
		titleText1.setTranslationStart(TEXT_START_X, TEXT_START_Y);
		titleText1.setAlphaRange(0, 1f);
		
		AnimatedLayer titleText2 = script.appendSource(titleTextObj, thisTime + 1200, 1800);
		titleText2.setZoom(STATUE_SIZE);
		titleText2.setTranslationStart(TEXT_START_X, TEXT_START_Y);

		
		TextOverlay textObj = new TextOverlay(getResources().getString(StringIds.promo_logo_text), .4f, TEXT_LINE_HEIGHT_FACTOR);
		textObj.withTextSizeRatio(0.10f);
		textObj.withBackgroundColor(LOGO_BG_COLOR);
		AnimatedLayer text1Layer = script.appendSource(textObj, thisTime + 0, 1200);
		text1Layer.setZoom(LOGO_SIZE);
		text1Layer.setTranslation(1.5f, LOGO_END_Y, LOGO_END_X, LOGO_END_Y, new DecelerateInterpolator());

		AnimatedLayer text2Layer = script.appendSource(textObj, thisTime + 1200, 1800);
		text2Layer.setZoom(LOGO_SIZE);
		text2Layer.setTranslationStart(LOGO_END_X, LOGO_END_Y);


		// (int)(2500 * 1.5f / 2.5f) evaluates to 1500, so the colored logo fades in over 0–1500.
		AnimatedLayer logoColor = script.appendClip(Drawables.promo_logo_color, thisTime + 0, (int)(2500 *1.5f /2.5f));
		logoColor.setZoom(.15f);
		logoColor.setTranslationStart(.7f, 0.88f);
		logoColor.setAlphaRange(0, 1);
		
		// the promo button is highlighted while the logo wobbles
		int cycleMiddle = (int)(2500 *1.5f /2.5f);
		// With cycleMiddle at 1500, the window is scene offsets 1000 to 2000, reaching 500 either
		// side of cycleMiddle, while the wobble clip covers only 1500–2000. In buildScript's chain
		// this scene starts at 22600, so the absolute window is 23600 to 24600.
		highlightStart = thisTime + cycleMiddle -500 ;
		highlightEnd = thisTime + cycleMiddle + 500 ;
		
		AnimatedLayer logoColor2 = script.appendClip(Drawables.promo_logo_color, thisTime + cycleMiddle, 500);
		logoColor2.setZoom(.15f);
		// A single CyclicInterpolator instance drives both the translation and the 0–20 rotation,
		// so the position jiggle and the turn stay in phase over the 500 clip.
		CyclicInterpolator in = new CyclicInterpolator(3);
		logoColor2.setTranslation(.7f, 0.88f, .74f, 0.92f, in);
		logoColor2.setRotationWithInterpolator(0, 20, in);
		
		// Starts at 2000 and lasts 2500 − 1500 = 1000, so the logo rests at its start position
		// until the scene ends at 3000.
		AnimatedLayer logoColor3 = script.appendClip(Drawables.promo_logo_color, thisTime + cycleMiddle + 500, 2500-cycleMiddle);
		logoColor3.setZoom(.15f);
		logoColor3.setTranslationStart(.7f, 0.88f);
		
		
		return duration;
	}
	
	@Override
	public void onPlaybackResumed(MoviePlayerView player) {
	}

	/**
	 * Restarting here makes the promo loop until the activity closes.
	 */
	@Override
	public void onFinish(MoviePlayerView player) {
		moviePlayer.replay();
	}

	@Override
	public void onSeekEnd(MoviePlayerView player, int timeOffset) {
	}

	@Override
	public void onPlaybackPaused(MoviePlayerView player, int offset) {
	}

	@Override
	public void onPlaybackStarted(MoviePlayerView player) {
	}

	/**
	 * The window is half-open, so a frame at exactly highlightEnd already counts as outside. This
	 * runs for every drawn frame and relies on promoButton having been assigned in onCreate before
	 * playback starts.
	 */
	@Override
	public void onFrameDrawn(MoviePlayerView player, int time) {
		boolean newHighlight = (time >= highlightStart && time<highlightEnd);
		if (newHighlight!=highlighted) {
			highlighted = newHighlight;
			promoButton.setBackgroundResource(highlighted ? Drawables.promo_button_highlighted : Drawables.promo_button);
		}
	}

	/**
	 * Both headline texts appear together at 400 and hold for 1000. They then accelerate upward
	 * over 600, to y −0.3 and −0.55, so the returned length is 400 + 1000 + 600 = 2000.
	 */
	private int buildTitleScene(TimelineBuilder script, int timeOffset) {
		int textSize1 = 1000;
		int delay1 = 400;
		
		TextOverlay headerText = new TextOverlay(getResources().getString(StringIds.promo_title),
				1.0f, 0.12f);
		headerText.withTextSizeRatio(0.07f);
		headerText.withBackgroundColor(0xff000000);

		int thisTime = timeOffset - 0;
		AnimatedLayer text1 = script.appendSource(headerText, thisTime + delay1, textSize1);
		text1.setZoom(1f);
		text1.setTranslationStart(0.5f, 0.55f);
		
		thisTime += delay1 + textSize1;
		int out = 600;
		AnimatedLayer text1Out = script.appendSource(headerText, thisTime, out);
		text1Out.setZoom(1f);
		text1Out.setTranslation(0.5f, 0.55f, 0.5f, -0.3f, new AccelerateInterpolator());
		
		
		TextOverlay headerText2 = new TextOverlay(getResources().getString(StringIds.promo_subtitle),
				0.8f, 0.14f);
		headerText2.withTextSizeRatio(0.07f);
		headerText2.withBackgroundColor(0xff000000);

		
		// Resetting to the scene start makes the subtitle clips run in parallel with the title
		// clips rather than after them.
		thisTime = timeOffset - 0;
		AnimatedLayer text2 = script.appendSource(headerText2, thisTime + delay1, textSize1);
		text2.setZoom(1f);
		text2.setTranslationStart(0.5f, 0.25f);
		
		thisTime += delay1 + textSize1;
		AnimatedLayer text2Out = script.appendSource(headerText2, thisTime, out);
		text2Out.setZoom(1f);
		text2Out.setTranslation(0.5f, 0.25f, 0.5f, -0.55f, new AccelerateInterpolator());
		
		
		int duration = delay1 + textSize1 + out;
		return duration;
	}
	
	/**
	 * Fixed 7000 scene. The front frame zooms from 1 to 1.8 over 600 and holds to 7000. The logo
	 * flies in at 1800–2600, then hops in seven steps of 200 until 4000. Flash clips follow, and
	 * the last one is sized as 7000 minus the elapsed time so it ends with the scene.
	 */
	private int buildSpinScene(TimelineBuilder script, int timeOffset) {
		// frame
		int frameFrontInDur = 600;
		int thisTime = timeOffset - 0;
		AnimatedLayer frameInLayer = script.appendClip(Drawables.promo_frame_front, thisTime , frameFrontInDur);
		frameInLayer.setZoomRange(1f, 1.8f);
		frameInLayer.setTranslationStart(0.5f, 0.5f);
		
		
		thisTime += frameFrontInDur;
		AnimatedLayer frameFrontLayer = script.appendClip(Drawables.promo_frame_front, thisTime, 7000 - frameFrontInDur);
		frameFrontLayer.setZoom(1.8f);
		frameFrontLayer.setTranslationStart(0.5f, 0.5f);
		
		int logoOutDur = 800;
		AnimatedLayer LogoInLayer = script.appendClip(Drawables.promo_logo, timeOffset + 1000 + 800, logoOutDur);
		LogoInLayer.setZoom(.15f);
		LogoInLayer.setTranslation(.5f, 1.3f, 0.3f, 0.46f, new DecelerateInterpolator());
		LogoInLayer.setAlphaStart(0.6f);
		
		thisTime = timeOffset + 1000 + 800 + logoOutDur;
		
		
		// Per-step x and y deltas. Each step starts where the previous one ended because the
		// deltas accumulate into logoX and LogoY, so from (0.3, 0.46) the logo ends at about
		// (0.285, 0.458). Only range.length bounds the loop, so range2 needs at least as many
		// entries.
		float range[] = {0.07f, 0.07f, 0.07f, -0.05f, -0.055f, -0.06f, -0.06f};
		float range2[] = {-0.008f, -0.01f, -0.014f, 0.06f, 0.03f, -0.01f, -0.05f};
		float logoX = 0.3f;
		float LogoY = 0.46f;
		int step = 200;
		for (int i=0; i< range.length; i++) {
			AnimatedLayer tzibLayer = script.appendClip(Drawables.promo_logo_step, thisTime, step);
			tzibLayer.setTranslationRange(logoX, LogoY, logoX + range[i], LogoY + range2[i]);
			logoX += range[i];
			LogoY += range2[i];
			tzibLayer.setZoom(.15f);
			thisTime += step;
		}
		
		int flashDur = 500;
		// The flash fades in over 4000–4500 and flashLayer2 holds it until 5300; no flash clip
		// covers 5300–5800 because flashLayer3 starts gap (500) later.
		AnimatedLayer flashLayer = script.appendClip(Drawables.promo_flash, thisTime, flashDur);
		flashLayer.setZoom(1.8f);
		flashLayer.setTranslationStart(.5f, 0.5f);
		flashLayer.setAlphaRange(0f, 1f);
		
		thisTime += flashDur;
		AnimatedLayer flashLayer2 = script.appendClip(Drawables.promo_flash, thisTime, 800);
		flashLayer2.setZoom(1.8f);
		flashLayer2.setTranslationStart(.5f, 0.5f);
		
		int gap =500;
		thisTime += 800;
		
		// A single pass: the flash shows at 5800–6600 while thisTime moves by 1000 to 6300.
		// flashLayer4 therefore starts at 6300 with length 7000 − 6300 = 700, overlapping the last
		// 300 of flashLayer3.
		for (int i=0; i<1; i++) {
			AnimatedLayer flashLayer3 = script.appendClip(Drawables.promo_flash, thisTime + gap, 800);
			flashLayer3.setZoom(1.8f);
			flashLayer3.setTranslationStart(.5f, 0.5f);
			thisTime += 1000;
		}
		
		AnimatedLayer flashLayer4 = script.appendClip(Drawables.promo_flash, thisTime, 7000 - (thisTime - timeOffset));
		flashLayer4.setZoomRange(1.8f, 1f);
		flashLayer4.setTranslationStart(.5f, 0.5f);
		
		//////// FRAME ////////
		AnimatedLayer frameRightOutLayer = script.appendClip(Drawables.promo_frame, timeOffset + 0, 300);
		frameRightOutLayer.setZoom(2f);
		frameRightOutLayer.setTranslationRange(1, 0.9375f, 0.25f, 0.9375f);
		
		AnimatedLayer frameOutLayer = script.appendClip(Drawables.promo_frame, timeOffset + 300, 7000 - 300);
		frameOutLayer.setZoom(2f);
		frameOutLayer.setTranslationStart(.25f, 0.9375f);
		
		AnimatedLayer sparkle = script.appendClip(Drawables.promo_sparkle, timeOffset + 1000, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.32f, 0.9375f);
		
		return 7000;
	}
	
	/**
	 * Fixed 6000 scene over the front face. The logo timings count from timeOffset + 100: it flies
	 * in at 600–1600, then three short clips carry the spark motion to 2600. The front frame is
	 * timed from timeOffset + 2600: it fades in over 500, holds, and shows once more before the
	 * end.
	 */
	private int buildCardScene(TimelineBuilder script, int timeOffset) {
		int frontDur = 6000;
		int zoom = 1;
		
		//// base image
		int offset = timeOffset;
		AnimatedLayer frameFrontLayer = script.appendClip(Drawables.promo_face_front, offset, frontDur);
		frameFrontLayer.setZoom(zoom);
		frameFrontLayer.setTranslationStart(0.5f, 0.5f);
		
		//// logo
		offset = timeOffset + 100;
		AnimatedLayer LogoOutLayer = script.appendClip(Drawables.promo_logo, offset + 500, 1000);
		LogoOutLayer.setZoom(.15f);
		LogoOutLayer.setTranslation(.5f, 1.3f, 0.48f, 0.5f, new DecelerateInterpolator());
		LogoOutLayer.setAlphaStart(0.6f);
		
		AnimatedLayer LogoBeforeSparkLayer = script.appendClip(Drawables.promo_logo_step, offset + 1500, 300);
		LogoBeforeSparkLayer.setTranslationRange(0.48f, 0.5f, 0.5f, 0.48f);
		LogoBeforeSparkLayer.setZoom(.15f);
		
		AnimatedLayer LogoSparkLayer = script.appendClip(Drawables.promo_logo, offset + 1500 + 300, 400);
		LogoSparkLayer.setZoom(.15f);
		LogoSparkLayer.setTranslationRange(0.5f, 0.48f, 0.48f - 0.12f, 0.48f + 0.03f);
		LogoSparkLayer.setAlphaStart(0.6f);
		
		AnimatedLayer LogoAfterSparkLayer = script.appendClip(Drawables.promo_logo_step, offset + 1500 + 300 + 400, 300);
		LogoAfterSparkLayer.setTranslationRange(0.48f - 0.12f, 0.48f + 0.03f, 0.48f-0.12f-0.015f, 0.48f + 0.025f-0.015f);
		LogoAfterSparkLayer.setZoom(.15f);
		
		//// frame front in ////
		
		offset = timeOffset + 2600;
		int frameFrontInDur = 500;
		AnimatedLayer frameFrontInLayer = script.appendClip(Drawables.promo_frame_front, offset, frameFrontInDur);
		frameFrontInLayer.setZoom(zoom);
		frameFrontInLayer.setTranslationStart(0.5f, 0.5f);
		frameFrontInLayer.setAlphaRange(0, 1);
		
		offset += frameFrontInDur;
		AnimatedLayer frameFrontLayer2 = script.appendClip(Drawables.promo_frame_front, offset, 800);
		frameFrontLayer2.setZoom(zoom);
		frameFrontLayer2.setTranslationStart(0.5f, 0.5f);
		
		offset += 800;
		
		// A single pass: frameLayer3 covers 4400–5200 while offset moves to 4900, so the closing
		// clip runs from 4900 with length 6000 − 4900 = 1100.
		for (int i=0; i<1; i++) {
			AnimatedLayer frameLayer3 = script.appendClip(Drawables.promo_frame_front, offset + 500, 800);
			frameLayer3.setZoom(zoom);
			frameLayer3.setTranslationStart(0.5f, 0.5f);
			offset += 1000;
		}
		
		frameFrontLayer2 = script.appendClip(Drawables.promo_frame_front, offset, 6000-(offset-timeOffset));
		frameFrontLayer2.setZoom(zoom);
		frameFrontLayer2.setTranslationStart(0.5f, 0.5f);
		
		/////////// FRAME /////////
		offset = timeOffset-0;
		// The frame stays at x 1 for the whole scene, which is where buildSpinScene's frame slide
		// starts.
		AnimatedLayer frameOut1Layer = script.appendClip(Drawables.promo_frame, offset, 6000);
		frameOut1Layer.setZoom(2);
		frameOut1Layer.setTranslationStart(1, 0.9375f);
		
		offset = timeOffset + 100;
		AnimatedLayer sparkle = script.appendClip(Drawables.promo_sparkle, offset, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.32f+0.25f, 0.9375f);
		
		return 6000;
	}
	
	/**
	 * Fixed 3500 scene over the flash image. The logo flies in at 700–1500, then hops in five
	 * steps of 200 until 2500. The statue then fades in over 500 and holds until 3500, with its
	 * last clip sized as 3500 minus the elapsed time.
	 */
	private int buildOutroScene(TimelineBuilder script, int timeOffset) {
		int offset = timeOffset;
		int frontDur = 3500;
		
		//// base image
		AnimatedLayer frameFrontLayer = script.appendClip(Drawables.promo_flash, offset, frontDur);
		frameFrontLayer.setZoom(1);
		frameFrontLayer.setTranslationStart(0.5f, 0.5f);
		
		offset += 700;
		
		//// logo
		AnimatedLayer LogoOutLayer = script.appendClip(Drawables.promo_logo, offset, 800);
		LogoOutLayer.setZoom(.15f);
		LogoOutLayer.setTranslation(.5f, 1.3f, 0.3f, 0.42f, new DecelerateInterpolator());
		LogoOutLayer.setAlphaStart(0.6f);
				
		offset += 800;
		
		float range[] = {0.03f, 0.033f, 0.07f, 0.035f, 0.04f};
		float range2[] = {0.005f, -0.013f, -0.02f, 0.007f, -0.010f};
		float logoX = 0.3f;
		float LogoY = 0.42f;
		int step = 200;
		for (int i=0; i< range.length; i++) {
			AnimatedLayer tzibLayer;
			// Only the third hop swaps to the plain logo image with a 0.6 starting alpha; the
			// other hops use the step image.
			if (i==2) {
				tzibLayer = script.appendClip(Drawables.promo_logo, offset, step);
				tzibLayer.setAlphaStart(0.6f);
			} else {
				tzibLayer = script.appendClip(Drawables.promo_logo_step, offset, step);
			}
			tzibLayer.setTranslationRange(logoX, LogoY, logoX + range[i], LogoY + range2[i]);
			logoX += range[i];
			LogoY += range2[i];
			tzibLayer.setZoom(.15f);
			offset += step;
		}
		
		AnimatedLayer frameLayer3 = script.appendClip(Drawables.promo_statue, offset, 500);
		frameLayer3.setZoom(1);
		frameLayer3.setTranslationStart(0.5f, 0.5f);
		frameLayer3.setAlphaRange(0, 1);
		offset += 500;
		
		AnimatedLayer frameFrontLayer2 = script.appendClip(Drawables.promo_statue, offset, frontDur-(offset-timeOffset));
		frameFrontLayer2.setZoom(1);
		frameFrontLayer2.setTranslationStart(0.5f, 0.5f);
		
		
		//// FRAME
		offset = timeOffset;
		
		AnimatedLayer frameOut1Layer = script.appendClip(Drawables.promo_frame, offset, 3500);
		frameOut1Layer.setZoom(2);
		frameOut1Layer.setTranslationStart(0.25f, 0.9375f);
		
		AnimatedLayer sparkle = script.appendClip(Drawables.promo_sparkle, timeOffset + 200, 500);
		sparkle.setZoomRange(0.07f, 0.24f);
		sparkle.setAlphaRange(0.8f, 0.3f);
		sparkle.setTranslationStart(0.5f, 0.9375f);
		
		return 3500;
	}
	
	/**
	 * The face fades in over 0–1200 and holds for 400 more. From 1200, the frame slides up in 400
	 * from y 1.0625 to (1, 0.9375), where buildCardScene then holds it; this gives 1200 + 400 =
	 * 1600.
	 */
	private int buildFinalScene(TimelineBuilder script, int timeOffset) {
		int zoom = 1;
		int offset = timeOffset;
		
		int flashStart = 1200 - 0;
		int flash1 = 400 + 0;
		
		AnimatedLayer frameFrontLayer = script.appendClip(Drawables.promo_face_front, offset,flashStart);
		frameFrontLayer.setZoom(zoom);
		frameFrontLayer.setTranslationStart(0.5f, 0.5f);
		frameFrontLayer.setAlphaRange(0, 1);
		offset+=flashStart;
		
		AnimatedLayer frameLayer3 = script.appendClip(Drawables.promo_face_front, offset, flash1-0);
		frameLayer3.setZoom(zoom);
		frameLayer3.setTranslationStart(0.5f, 0.5f);
		
		offset = timeOffset + flashStart;
		
		AnimatedLayer frameRightOutLayer = script.appendClip(Drawables.promo_frame, offset, 400);
		frameRightOutLayer.setZoom(2);
		frameRightOutLayer.setTranslation(1, 1 + 0.0625f, 1, 0.9375f, new DecelerateInterpolator());
		
		return 1200+400;
	}
	
	
	/**
	 * This call order fixes the timeline: title 0–2000, final 2000–3600, card 3600–9600, spin
	 * 9600–16600, outro 16600–20100, intro 20100–22600, main 22600–25600. Each builder's return
	 * value must match its real length, or later scenes would overlap or leave gaps.
	 */
	private void buildScript() {
		TimelineBuilder script = new TimelineBuilder();
		
		int time = 0;
		int tt = buildTitleScene(script, time);
		
		time += tt;
		int fminion = buildFinalScene(script, time);

		time += fminion;
		int cminion = buildCardScene(script, time);

		time += cminion;
		int minion = buildSpinScene(script, time);

		time += minion;
		int ominion = buildOutroScene(script, time);
		
		time += ominion;
		int intro = buildIntroScene(script, time);

		time += intro;
		buildMainScene(script, time);

		moviePlayer.setScript(script);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.face_editor_promo);
		findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		source = AdPlacement.PHOTOSUITE_DRAWER;
		// A "source" extra replaces the default placement through AdPlacement.fromName.
		if (getIntent()!=null && getIntent().hasExtra("source")) {
			source = AdPlacement.fromName(getIntent().getStringExtra("source"));
		}

		promoButton = findViewById(ViewIds.open_button);
		promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openAppPage();
			}
		});
		
		moviePlayer = (MoviePlayerView)findViewById(ViewIds.movie_player);
		moviePlayer.setBackgroundColor(0);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);
		// Script building waits for the first layout pass, and the listener removes itself first,
		// so the script is built and playback started once per activity instance.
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
		moviePlayer.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (AppInfo.isPackageInstalled(this, appInfo.getPackageName())) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		moviePlayer.pause();
		moviePlayer.replay();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Analytics start here is paired with the stop in onStop.
		AnalyticsHolder.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsHolder.getInstance().activityStop(this);
	}

	private void openAppPage() {
		AppInfo.openAppStorePage(this, source, appInfo.getPackageName());
	}
}
