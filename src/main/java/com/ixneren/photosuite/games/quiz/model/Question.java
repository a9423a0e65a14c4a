/*
 * Holds one quiz question: a title, an image URL, a CorrectAnswer and a list of wrong answers as
 * multilanguage strings. getRandomAnswers builds shuffled answer choices in the current locale,
 * and isCorrectAnswer compares a chosen string exactly with the correct answer's current-locale
 * text, so both should run under the same locale.
 */
package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Question implements Proguard.Keep {
	
	private MultilanguageString questionTitle;
	private String questionImageUrl;
	private CorrectAnswer correctAnswer;
	private List<MultilanguageString> otherAnswers = new ArrayList<>();
	
	public Question() {
	}
	
	public Question(MultilanguageString questionTitle,
			String questionImageUrl,
			CorrectAnswer correctAnswer,
			List<MultilanguageString> otherAnswers) {
		this.questionTitle = questionTitle;
		this.questionImageUrl = questionImageUrl;
		this.correctAnswer = correctAnswer;
		// Stores the caller's list itself, not a copy.
		this.otherAnswers = otherAnswers;
	}


	public CorrectAnswer getCorrectAnswer() {
		return correctAnswer;
	}
	
	public String getImageUrl() {
		return questionImageUrl;
	}
	
	public List<MultilanguageString> getOtherAnswers() {
		return otherAnswers;
	}
	
	public MultilanguageString getQuestionTitle() {
		return questionTitle;
	}
	
	/**
	 * Get, in random order, a selection of (possible) answers with the required answer count.
	 */
	public String[] getRandomAnswers(int answerCountRequested) {
		List<String> answers = new ArrayList<String>(answerCountRequested);
		answers.add(correctAnswer.getAnswer().getCurrentLocaleString());
		
		// Shuffles a copy, so the order of otherAnswers is left untouched, and only as many wrong
		// answers are taken as fit the requested count.
		List<MultilanguageString> randomAnswers = new ArrayList<>();
		randomAnswers.addAll(otherAnswers);
		Collections.shuffle(randomAnswers);
		
		for (int i = 0; answers.size()<answerCountRequested && i<randomAnswers.size(); i++) {
			answers.add(randomAnswers.get(i).getCurrentLocaleString());
		}
		
		Collections.shuffle(answers);
		// Padding comes after the shuffle, so blanks always sit at the end. Example: 4 requested
		// with 2 other answers gives the correct answer and both others in random order, then "".
		// A request of 0 still returns the correct answer.
		while (answers.size()<answerCountRequested) {
			answers.add("");
		}
		
		return answers.toArray(new String[answerCountRequested]);
	}

	public boolean isCorrectAnswer(String answer) {
		return answer.equals(correctAnswer.getAnswer().getCurrentLocaleString());
	}

}
