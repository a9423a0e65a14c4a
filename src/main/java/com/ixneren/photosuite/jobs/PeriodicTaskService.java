/*
 * Runs as a WorkManager worker that decides which notifications to post and records each one in
 * NotificationScheduler. schedule enqueues either a one-off run five seconds out or a six-hour
 * periodic run; doWork turns the input data into a TaskInput and calls runTasks. runTasks fetches
 * the shared detector, scheduler and pack unlocker. It then offers a dated content pack and a
 * new-photoshoot notification before checkSchedule decides whether the spaced-out periodic
 * notification is due. TaskInput.immediate is shared across these steps: the first notification
 * posted clears it, so only that first one is forced to show at once.
 */
package com.ixneren.photosuite.jobs;

import app.tasks.JobProvider;
import app.util.Stopwatch;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.photoshoot.PhotoshootDetector;
import com.ixneren.common.android.photoshoot.SelectionSettings;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.photosuite.jobs.NotificationScheduler.ScheduledEntry;

import config.FeatureFlags;
import app.content.ContentPackRegistry;
import app.content.ContentPackUnlocker;
import notifications.NotificationContent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PeriodicTaskService extends Worker {

	public enum RunMode {
		IMMEDIATELY, ON_SCHEDULE
	}

	/**
	 * Without input data, or without an interval array, it falls back to defaultIntervals;
	 * schedule in this class never puts KEY_INTERVALS, so the runs it enqueues use the defaults.
	 */
	private static class TaskInput {
		private boolean immediate;
		private int[] schedule;

		TaskInput(Data inputData) {
			this.immediate = false;
			this.schedule = defaultIntervals;

			if (inputData != null) {
				this.immediate = inputData.getBoolean(KEY_IMMEDIATELY, false);
				this.schedule = inputData.getIntArray(KEY_INTERVALS);
				if (this.schedule == null) {
					schedule = defaultIntervals;
				}
			}
		}

		public int[] getSchedule() {
			return schedule;
		}
	}

	private static final String KEY_INTERVALS = "ekdbn";
	private static final String KEY_IMMEDIATELY = "ekii";

	// Days to wait after each notification; past the end of the list, the end of the week is used
	private final static int[] defaultIntervals = new int[] { 1, 2, 2, 2, 2, 2,
			2, 2, 2, 2 };
	
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private NotificationScheduler scheduler;
	private PhotoshootDetector photoshootStore;
	private ContentPackUnlocker contentPackManager;

	/**
	 * The lookup forces JobType's static registrations to run first, so these fields are non-null.
	 */
	private static final JobType newPhotoshootType = JobType.byName("NEW_PHOTOSHOOT");
	private static final JobType historicPhotoshootType = JobType.byName("HISTORIC_PHOTOSHOOT");
	private static final JobType dateContentPackType = JobType.byName("DATE_CONTENT_PACK");
	private static final JobType nonDateContentPackType = JobType.byName("NON_DATE_CONTENT_PACK");

	public PeriodicTaskService(Context context, WorkerParameters params) {
		super(context, params);
	}

	private void runTasks(TaskInput input) {
		Stopwatch sw = Stopwatch.start("PeriodTasks");
		try {

			scheduler = NotificationScheduler.getInstance(getApplicationContext());
			photoshootStore = PhotoshootDetector.getInstance();
			contentPackManager = ContentPackRegistry.getInstance().getUnlocker();
			// Without an unlocker the run ends here with nothing posted. If no reporter is
			// available either, the exception propagates out of doWork instead of being logged.
			if (contentPackManager == null) {
				MessageLogger reporter = ReporterHolder.getReporter();

				if (reporter == null) {
					throw new IllegalStateException("Null contentPacksUnlocker. Process:" + AppInfo.getProcessName(getApplicationContext())
					+ " Application:" + getApplicationContext().getPackageName());
				}

				reporter.setValue("Process Name", AppInfo.getProcessName(getApplicationContext()));
				reporter.logException(new IllegalStateException("No Content Pack Unlocker, assuming the Application didn't initialize correctly"));
				return;
			}

			JobProvider.getJobs();

			// Dated packs and new photoshoots are checked on every run, before the interval test,
			// and each one posted is recorded as a new entry.
			if(FeatureFlags.isEnabled()) {
				scheduleDateContentPack(input);
			}

			if (photoshootStore.hasListener()) {
				scheduleNewPhotoshoot(input);
			}

			checkSchedule(input);
		} finally {
			new StringBuilder().append("Done: ").append(sw.stop().toString());
		}
	}

	/**
	 * DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so the offset is 6 minus it. A Sunday
	 * notification gives +5 days: the Friday of the same Sunday-started week. A Friday or Saturday
	 * one moves on to the next week's Friday. At most 7 days (604,800,000 ms) is added, which fits
	 * in int.
	 */
	private static long endOfWeekMillis(long lastNotificationTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastNotificationTime);
		calendar.add(Calendar.DAY_OF_WEEK, 7);
		int daysFromThisSaturday = 6 - calendar
				.get(Calendar.DAY_OF_WEEK);
		if (daysFromThisSaturday <= 0) {
			daysFromThisSaturday += 7;
		}
		return lastNotificationTime + daysFromThisSaturday * 24 * 60 * 60 * 1000;
	}

	/**
	 * The recorded timestamp is whatever the notifier returns: the display time, a future alarm
	 * time, or the current time if scheduling failed. Clearing immediate makes later notifications
	 * in the same run follow the time slots.
	 */
	private void scheduleNotificationIfAny(TaskInput input, NotificationContent content, JobType type) {
		if (content != null) {
			long timestamp = PhotosuiteNotifier.getInstance().scheduleNotification(getApplicationContext(),
					type, content, input.immediate);
			recordNotificationTime(type, timestamp);
			new StringBuilder().append("Has notification of type ").append(type.getName()).append(" (might not be shown eventually due to user preferences)");

			input.immediate = false;
		} else {
			new StringBuilder().append("Has no notifications of type ").append(type.getName());
		}
	}

	/**
	 * Saves after every add, so the stored history includes each notification as soon as it is
	 * recorded.
	 */
	private void recordNotificationTime(JobType type, long timestamp) {
		scheduler.add(type, timestamp);
		scheduler.save(getApplicationContext());
	}

	private boolean scheduleHistoricPhotoshoot(TaskInput input) {
		NotificationContent content = photoshootStore.findHistoricPhotoshoots(getApplicationContext(), new SelectionSettings());
		scheduleNotificationIfAny(input, content, historicPhotoshootType);
		return content != null;
	}

	private void scheduleNewPhotoshoot(TaskInput input) {
		NotificationContent content = photoshootStore.findNewPhotoshoots(getApplicationContext(), new SelectionSettings());
		scheduleNotificationIfAny(input, content, newPhotoshootType);
	}

	/**
	 * The entry count picks the interval: with 3 entries the next one is due schedule[2] = 2 days
	 * after the newest, and with 11 or more entries (lastIndex 10 or more) endOfWeekMillis is
	 * used. A notification posted earlier in this run was just recorded, and its time plus at
	 * least one day lies in the future, so such a run returns at the interval test.
	 */
	private void checkSchedule(TaskInput input) {
		int[] schedule = input.getSchedule();
		List<ScheduledEntry> entries = scheduler.copyEntries();
		int lastIndex = entries.size() - 1;
		// If immediate is still set, nothing was posted earlier in this run, and the interval test
		// is skipped.
		if (!input.immediate) {
			long lastTime = entries.get(lastIndex).getTimeMillis();
			long pref;
			if (lastIndex >= schedule.length) {
				pref = endOfWeekMillis(lastTime);
			} else {
				pref = lastTime + schedule[lastIndex] * 24L * 60 * 60 * 1000;
			}

			if (pref > System.currentTimeMillis()) {
				new StringBuilder().append("Time to show periodic notification wasn't reached yet. Next notification time: ").append(DateFormat.getInstance().format(pref));
				return;
			}
		}

		JobType type = pickLatestType(entries);

		// Alternates between the two periodic kinds. If the newest periodic entry was a historic
		// photoshoot, or there is no photoshoot listener, a content pack is tried first with a
		// historic photoshoot as fallback; otherwise the historic photoshoot goes first. Example:
		// the last periodic entry was a non-date pack, the flag is on and a listener exists, so
		// the else branch tries a historic photoshoot and then a pack. With the flag off and no
		// listener, nothing is posted.
		if(FeatureFlags.isEnabled() && (!photoshootStore.hasListener() || type == historicPhotoshootType)) {
			boolean nonDatePack = scheduleNonDateContentPack(input);
			if (photoshootStore.hasListener() && !nonDatePack ) {
				scheduleHistoricPhotoshoot(input);
			}
		} else if(photoshootStore.hasListener()) {
			boolean hadHistoric = scheduleHistoricPhotoshoot(input);
			if(FeatureFlags.isEnabled() && !hadHistoric) {
				scheduleNonDateContentPack(input);
			}
		}
	}

	private void scheduleDateContentPack(TaskInput input) {
		ContentPack p = contentPackManager.unlockNextDatePack();
		NotificationContent content = ContentPackUnlocker.buildPackCard(getApplicationContext(), null, p);
		scheduleNotificationIfAny(input, content, dateContentPackType);
	}

	private boolean scheduleNonDateContentPack(TaskInput input) {
		ContentPack p = contentPackManager.unlockNextPack();
		NotificationContent content = ContentPackUnlocker.buildPackCard(getApplicationContext(), null, p);
		scheduleNotificationIfAny(input, content, nonDateContentPackType);
		return content != null;
	}


	/**
	 * Walks from newest to oldest and returns the first non-date pack or historic photoshoot,
	 * skipping other types; with neither present it defaults to the non-date pack type.
	 */
	private JobType pickLatestType(List<ScheduledEntry> entries) {
		List<ScheduledEntry> copy = new ArrayList<>(entries);
		Collections.reverse(copy);

		JobType type = nonDateContentPackType;
		for(ScheduledEntry entry : copy) {
			JobType entryType = entry.getType();
			if(entryType == nonDateContentPackType || entryType == historicPhotoshootType) {
				type = entryType;
				break;
			}
		}

		return type;
	}

	private static final String ONE_TIME_JOB = "debug-periodic-task-service";
	private static final String PERIODIC_JOB = "periodic-task-service";

	/**
	 * IMMEDIATELY replaces any pending one-off run with one five seconds out, marked immediate.
	 * ON_SCHEDULE uses KEEP, so a periodic run that is already enqueued keeps its period and
	 * input. With debug flags on, every periodic run is marked immediate and so skips the interval
	 * test.
	 */
	public static void schedule(final Context context, RunMode runMode) {
		Data.Builder dataBuilder = new Data.Builder();

		if (runMode == RunMode.IMMEDIATELY) {
			dataBuilder.putBoolean(KEY_IMMEDIATELY, true);

			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PeriodicTaskService.class)
					.setInitialDelay(5, TimeUnit.SECONDS)
					.setInputData(dataBuilder.build())
					.build();

			WorkManager.getInstance(context).enqueueUniqueWork(ONE_TIME_JOB, ExistingWorkPolicy.REPLACE, workRequest);
		} else {
			if(DebugFlags.isEnabled()) {
				dataBuilder.putBoolean(KEY_IMMEDIATELY, true);
			}

			try {
				PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(PeriodicTaskService.class, 6, TimeUnit.HOURS)
						.setInputData(dataBuilder.build())
						.build();

				WorkManager.getInstance(context).enqueueUniquePeriodicWork(
						PERIODIC_JOB,
						ExistingPeriodicWorkPolicy.KEEP,
						workRequest
				);
			} catch (Exception e) {
				// Failures to build or enqueue the periodic request are logged rather than thrown.
				ReporterHolder.getReporter().logException(e);
			}
		}
	}


	/**
	 * Reports success whenever runTasks returns, including when it returned early for a missing
	 * unlocker.
	 */
	@Override
	public ListenableWorker.Result doWork() {
		Data inputData = getInputData();
		runTasks(new TaskInput(inputData));
		return ListenableWorker.Result.success();
	}
}
