/*
 * A process-wide singleton that holds the last image search query and when it was set. The first
 * getInstance loads both values from preferences. setQuery updates them in memory, and save or
 * saveAsync writes them back. Synchronized methods keep the UI thread and the save thread from
 * reading the fields mid-update.
 */
package com.ixneren.photopicker;

import android.content.Context;

import app.prefs.Preferences;
import app.prefs.PreferencesProvider;

public class SearchQueryCache {
	private static SearchQueryCache instance;
	
	private String searchQuery;
	private long savedAt;
	
	private SearchQueryCache(Context c) {
		Preferences prefs = PreferencesProvider.get(c);
		
		searchQuery = prefs.getString("com.ixneren.photopicker.lsq", null);
		savedAt = prefs.getLong("com.ixneren.photopicker.lsqt", 0);
	}
	
	public static SearchQueryCache getInstance(Context c) {
		if (instance == null) {
			// Reads preferences through the application context. Contexts passed to later calls
			// are ignored.
			instance = new SearchQueryCache(c.getApplicationContext());
		}
		
		return instance;
	}
	
	public static String[] emptyStrings() {
		return new String[0];
	}
	
	synchronized String getSavedQuery() {
		// 7*24*60*60*1000 = 604,800,000 ms, one week. A missing timestamp defaults to 0, so it
		// always reads as expired.
		if (savedAt < System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000) {
			searchQuery = null;
		}
		return searchQuery;
	}
	
	public synchronized void save(Context c) {
		Preferences prefs = PreferencesProvider.get(c);
		
		prefs.putString("com.ixneren.photopicker.lsq", searchQuery);
		prefs.putLong("com.ixneren.photopicker.lsqt", savedAt);
		prefs.commit();	
	}
	
	public void saveAsync(final Context cc) {
		// The thread keeps only the application context, not the caller's activity.
		final Context c = cc.getApplicationContext();
		Thread t = new Thread() {
			public void run() {
				save(c);
			};
		};
		
		t.start();
	}

	 synchronized void setQuery(String query) {
		this.searchQuery = query; 
		savedAt = System.currentTimeMillis();
	}

}
