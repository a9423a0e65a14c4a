/*
 * Catalog of quizzes that answers LevelCatalog queries from its list; applyFilters narrows that
 * list to the quizzes allowed for the default locale's language.
 */
package com.ixneren.photosuite.games.quiz.model;

import levels.LevelCatalog;
import levels.Playable;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Quizzes implements LevelCatalog, Proguard.Keep {

	private List<Quiz> quizzes = new ArrayList<>();
	
	public Quizzes() {
		
	}
	
	public Quizzes(List<Quiz> quizzes) {
		this.quizzes = quizzes;
	}
	
	/**
	 * Replaces the list with a newly filtered one, so each call can only remove quizzes. Entries
	 * are trimmed and compared exactly with the language code. Example for "de": "!de, fr" drops
	 * the quiz, "en,de" keeps it, "fr" drops it, and null keeps it. The "!" applies to the whole
	 * list.
	 */
	public void applyFilters() {
		String language = Locale.getDefault().getLanguage();
		
		List<Quiz> filteredQuizzes = new ArrayList<Quiz>();
		
		quizLoop: for (Quiz quiz : quizzes) {
			String languages = quiz.getFilterLanguages();
			if (languages != null) {
				if (languages.startsWith("!")) {
					String[] filterLanguages = languages.substring(1).split(",");
					
					for (String l : filterLanguages) {
						if (language.equals(l.trim())) {
							continue quizLoop;
						}
					}
				} else {
					String[] filterLanguages = languages.split(",");
	
					boolean matchFound = false;
					
					
					for (String l : filterLanguages) {
						if (language.equals(l.trim())) {
							matchFound = true;
							break;
						}
					}
					
					if (!matchFound) {
						continue;
					}
				}
			}
			
			filteredQuizzes.add(quiz);
		}
		
		quizzes = filteredQuizzes;
	}
	
	@Override
	public boolean containsLevelId(String levelId) {
		return containsQuizId(levelId);
	}

	/**
	 * Linear scan of the current, possibly filtered, list; returns true on the first match.
	 */
	public boolean containsQuizId(String quizId) {
		for (Quiz quiz : quizzes) {
			if (quiz.getQuizId().equals(quizId)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public List<? extends Playable> getLevels() {
		return getQuizzes();
	}

	public List<Quiz> getQuizzes() {
		return quizzes;
	}
	
	
}
