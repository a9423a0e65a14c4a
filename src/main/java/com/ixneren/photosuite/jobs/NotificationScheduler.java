/*
 * Holds, as a process-wide singleton, the history of posted notifications as job type and time
 * pairs, stored in the "notificationScheduler" preferences under key "nst". The constructor loads
 * a JSON list of "NAME|millis" strings. add appends in memory and save writes the whole list back,
 * so callers call save after add to persist it. An empty, missing or unreadable value is replaced
 * by one NON_DATE_CONTENT_PACK entry stamped with the current time; entries are only ever
 * appended, so the list is never empty.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.JsonUtils;

import com.ixneren.common.android.ReporterHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationScheduler {

	private static NotificationScheduler instance;
	
	private List entries;
	
	public static class ScheduledEntry {
		private JobType type;
		private long timeMillis;
		
		ScheduledEntry(JobType type, long timeMillis) {
			this.type = type;
			this.timeMillis = timeMillis;
		}
		
		/**
		 * Splits on a literal bar, escaped because split takes a regex: "NEW_PHOTOSHOOT|1500"
		 * gives that type and 1500. An unregistered name leaves type null, and a missing or
		 * non-numeric time part throws, which parseEntries catches.
		 */
		private ScheduledEntry(String str) {
			String[] parts = str.split("\\|");
			int length = parts.length;
			new StringBuilder().append(str).append(" is invalid scheduler pref value");
			type = JobType.byName(parts[0]);
			timeMillis = Long.parseLong(parts[1]);
		}

		long getTimeMillis() {
			return timeMillis;
		}
		
		JobType getType() {
			return type;
		}
		
		@Override
		public String toString() {
			return new StringBuilder().append(type.getName()).append("|").append(timeMillis).toString();
		}
	}

	private static String serialize(List entries) {
		List serializedEntries = new ArrayList(entries.size());
		
		for(Object obj: entries) {
			serializedEntries.add(((ScheduledEntry)obj).toString());
		}
		
		return JsonUtils.toJson(serializedEntries);
	}

	/**
	 * Builds the instance from the application context on the first call; the null check is not
	 * synchronized.
	 */
	public static NotificationScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationScheduler(context.getApplicationContext());
		}

		return instance;
	}

	private static List createDefaultEntries() {
		List entries = new ArrayList();
		entries.add(new ScheduledEntry(JobType.byName("NON_DATE_CONTENT_PACK"), System.currentTimeMillis()));
		return entries;
	}

	/**
	 * A failure on any single entry discards the whole stored list and falls back to the default
	 * entry.
	 */
	private static List parseEntries(String serialized) {
		try {
			List deserializedEntries = JsonUtils.fromJson(serialized);

			if (deserializedEntries == null || deserializedEntries.isEmpty()) {
				return createDefaultEntries();
			}
			
			List scheduledEntries = new ArrayList(deserializedEntries.size());
			
			for(Object entry: deserializedEntries) {
				scheduledEntries.add(new ScheduledEntry((String)entry));
			}
			return scheduledEntries;
		} catch (Throwable e) {
			ReporterHolder.getReporter().logException(e);
			return createDefaultEntries();
		}
	}

	private NotificationScheduler(Context context)  {
		SharedPreferences prefs = context.getSharedPreferences("notificationScheduler", Context.MODE_PRIVATE);
		String notitifcationSchedulerStr = prefs.getString("nst", "");
		entries = Collections.synchronizedList(parseEntries(notitifcationSchedulerStr));
	}

	
	synchronized void add(JobType type, Long timeMillis) {
		entries.add(new ScheduledEntry(type, timeMillis));
	}
	
	/**
	 * Returns a snapshot, so callers can iterate it while other threads add.
	 */
	List copyEntries() {
		return new ArrayList(entries);
	}

	public void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("notificationScheduler", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nst", serialize(copyEntries()));
		editor.apply();
	}
}
