package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

/**
 * Contains the correct answer details:
 * <ul>
 *   <li> The answer image URL.
 *   <li> The centerX, centerY factors for the picture - these describe how the image should "appear".
 *   <li> The final scale and alpha baked into how the image appears.
 * </ul>
 */
public class CorrectAnswer implements Proguard.Keep {
	private MultilanguageString answer;
	private String answerImageUrl;
	/**
	 * Defaults are centred, unscaled and opaque. These are the same values the image view treats
	 * as a static draw.
	 */
	private float centerX = 0.5f;
	private float centerY = 0.5f;
	private float scale = 1.0f;
	private float alpha= 1.0f;
	
	/**
	 * Fields not set keep these defaults; answer and answerImageUrl stay null.
	 */
	public CorrectAnswer() {
	}
	
	public CorrectAnswer(String answer, String answerImageUrl, float centerX, float centerY, float scale, float alpha) {
		this.answer = new MultilanguageString(answer);
		this.answerImageUrl = answerImageUrl;
		this.centerX = centerX;
		this.centerY = centerY;
		this.scale = scale;
		this.alpha = alpha;
	}

	public float getAlpha() {
		return alpha;
	}
	
	public MultilanguageString getAnswer() {
		return answer;
	}
	
	public float getCenterX() {
		return centerX;
	}
	
	public float getCenterY() {
		return centerY;
	}
	
	public String getImageUrl() {
		return answerImageUrl;
	}
	
	public float getScale() {
		return scale;
	}
}
