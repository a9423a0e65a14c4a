package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

import java.util.Locale;
import java.util.Map;

/**
 * A text with translations. JSON: {"text":"Cat","translations":{"de":"Katze","es":"Gato"}}; the
 * keys are language codes, and text serves every other language.
 */
public class MultilanguageString implements Proguard.Keep {
	private String text;
	private Map<String, String> translations;

	public MultilanguageString(String text) {
		this.text = text;
	}

	public String getCurrentLocaleString() {
		if (translations != null) {
			String translated = translations.get(Locale.getDefault().getLanguage());
			if (translated != null) {
				return translated;
			}
		}
		return text;
	}
}
