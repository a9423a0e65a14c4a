/*
 * Data for one quiz: id, title, ordered questions, an optional language filter and a priority. It
 * is exposed as a Playable whose level id is the quiz id.
 */
package com.ixneren.photosuite.games.quiz.model;

import levels.Playable;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.List;

public class Quiz implements Playable, Proguard.Keep {
	private String quizId;
	private MultilanguageString title;
	private List<Question> questions = new ArrayList<>();
	private String filterLanguages; // comma separated list, '!' prefix to exclude, or null for all
	/**
	 * The constructors leave this at 100.
	 */
	private int priority = 100;
	
	public Quiz() {
	}

	public Quiz(String quizId, MultilanguageString title, List<Question> questions) {
		this.quizId = quizId;
		this.title = title;
		this.questions = questions;
	}

	public String getFilterLanguages() {
		return filterLanguages;
	}

	@Override
	public String getLevelId() {
		return getQuizId();
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public String getQuizId() {
		return quizId;
	}

	public MultilanguageString getTitle() {
		return title;
	}

}
