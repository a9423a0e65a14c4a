/*
 * Posts job notifications either at once or at a set hour through AlarmManager.
 * scheduleNotification packs the content into a Bundle (title, text, image path or icon, open
 * action and job type name) and picks a time slot. An immediate notification goes straight to
 * showNotification; a deferred one travels as an alarm extra to
 * PhotosuiteNotificationManagerAlarmReceiver, which calls onAlarmReceived. showNotification checks
 * the job type's policy at display time and posts under the category id, replacing that category's
 * previous notification. lastScheduledTimes keeps, per category, the latest show or alarm time,
 * which cancel uses to decide whether a pending alarm must be cancelled.
 */
package com.ixneren.photosuite.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import notifications.NotificationContent;
import notifications.NotificationHandler;
import notifications.NotificationType;
import res.R;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.KpiAnalytics;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.ThemeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PhotosuiteNotifier implements NotificationHandler {
	
	private static PhotosuiteNotifier instance = new PhotosuiteNotifier();

	/**
	 * startHour is the hour an alarm fires; NOW's -1 is never used as an hour, because the NOW
	 * slot always shows at once.
	 */
	private enum NotificationTime {
		NOW(-1), MORNING(9), EVENING(16);

		int startHour;

		NotificationTime(int startHour) {
			this.startHour = startHour;
		}
	}

	private Map lastScheduledTimes = Collections.synchronizedMap(new HashMap(NotificationType.values().length));
	
	private PhotosuiteNotifier() {		
	}

	public static PhotosuiteNotifier getInstance() {
		return instance;
	}

	/**
	 * Before 9:00 or from 22:00 it defers to the 9:00 alarm, 11:00 to 15:59 defers to 16:00, and
	 * 9:00 to 10:59 or 16:00 to 21:59 shows now. Example: 13:30 gives EVENING, so the alarm fires
	 * at 16:00 the same day.
	 */
	private static NotificationTime currentTimeSlot() {
		GregorianCalendar cal = new GregorianCalendar();

		int currentHour = cal.get(Calendar.HOUR_OF_DAY);

		if (currentHour < 9 || currentHour >= 22) {
			return NotificationTime.MORNING;
		}

		if (currentHour < 16) {
			if (currentHour >= 11) {
				return NotificationTime.EVENING;
			}
		}

		return NotificationTime.NOW;
	}

	private void showNotification(Context context, Bundle notification,
			boolean isFromScheduler) {
		// The stored name must be one that JobType registered, because byName returns null
		// otherwise and the next line dereferences it.
		final String typeStr = notification.getString("y");
		JobType type = JobType.byName(typeStr);
		String analyticsEventName = new StringBuilder().append(type.getName().toLowerCase()).append("_notification").toString();

		// The policy is checked when the notification is shown, so a deferred one is dropped if
		// the setting was turned off before its alarm fired.
		if (!type.getPolicy().isAllowed(context)) {
			AnalyticsHolder.getInstance().logEvent(analyticsEventName, "disallowed");
			new StringBuilder().append("User doesn't want notification of type ").append(typeStr);
			return;
		}

		AnalyticsHolder.getInstance().logEvent(analyticsEventName, isFromScheduler ? "shownDelayed" : "shown");
		KpiAnalytics.getLogger().logContentView(context, "notification", type.getName().toLowerCase(), null);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		builder.setContentTitle(notification.getString("t"));
		final String text = notification.getString("x");
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setAutoCancel(true);
		builder.setPriority(0);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		int accentColor = ThemeUtils.getThemeColor(context);
		builder.setColor(accentColor);

		// An image path wins over an icon resource, and 0 in "i" means no icon; with neither, the
		// notification gets no big picture.
		String imagePath = notification.getString("p");
		int iconResId = notification.getInt("i");
		Bitmap iconBitmap = null;
		if (imagePath != null) {
			iconBitmap = BitmapUtils.loadBitmap(imagePath, 2, 2);
		} else if (iconResId != 0) {
			iconBitmap = BitmapFactory.decodeResource(context.getResources(),
					iconResId);
		}

		if (iconBitmap != null) {
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(iconBitmap).setSummaryText(text));
		}

		PendingIntent intent = (PendingIntent) notification.getParcelable("a");
		builder.setContentIntent(intent);

		Notification n = builder.build();
		// Cancelling first clears the category's current notification and, if its last recorded
		// time is still ahead, the pending alarm, before posting under the same id.
		cancel(context, type.getCategory());

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(type.getCategory().getId(), n);
	}

	/**
	 * Targets startHour:00 today, keeping the current seconds, and moves to tomorrow if that time
	 * has passed: at 23:10 a MORNING slot gives 9:00 the next day. Every alarm uses the same
	 * receiver and request code 0, and extras are not part of PendingIntent matching, so all
	 * alarms share one PendingIntent. A new alarm therefore replaces a pending one of any
	 * category, and FLAG_UPDATE_CURRENT swaps in the new Bundle.
	 */
	private long scheduleAlarm(Context context, Bundle notification,
			int startHour) {
		GregorianCalendar currentTime = new GregorianCalendar();

		GregorianCalendar notificationTime = new GregorianCalendar();
		notificationTime.set(Calendar.HOUR_OF_DAY, startHour);
		notificationTime.set(Calendar.MINUTE, 0);

		if (notificationTime.before(currentTime)) {
			notificationTime.add(Calendar.DAY_OF_MONTH, 1);
		}

		new StringBuilder().append("Scheduling notification for: ").append(DateFormat.getInstance().format(notificationTime.getTime()));

		Intent intent = new Intent(context,
				PhotosuiteNotificationManagerAlarmReceiver.class);
		intent.putExtra("n", notification);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		long timeInMillis = notificationTime.getTimeInMillis();
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis,
				pendingIntent);

		JobType type = JobType.byName(notification.getString("y"));
		lastScheduledTimes.put(type.getCategory(), timeInMillis);

		return timeInMillis;
	}

	@Override
	public void cancel(Context context, NotificationType category) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(category.getId());

		// The intent built here has no extras yet still matches the one scheduleAlarm used, since
		// extras are ignored when matching; a recorded time at or before now is treated as already
		// fired.
		long now = System.currentTimeMillis();
		Long lastScheduledTime = (Long) lastScheduledTimes.get(category);
		if (lastScheduledTime != null && lastScheduledTime.longValue() > now) {
			Intent intent = new Intent(context, PhotosuiteNotificationManagerAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * Returns the time the notification is shown or due, which the caller records. On any
	 * exception it logs and returns the current time, so a failed attempt is still recorded.
	 */
	public long scheduleNotification(Context context, JobType type, NotificationContent content, boolean immediateIfPossible) {
		long now = System.currentTimeMillis();
		long timestamp;
		try {
			Bundle notification = new Bundle();
			notification.putString("y", type.getName());
			notification.putString("t", content.getTitle());
			notification.putString("p", content.getImagePath());
			notification.putInt("i", content.getIconResId() != null ? content.getIconResId().intValue() : 0);
			notification.putString("x", content.getText());

			Intent openIntent = content.getIntent();
			// A unique action per call keeps this intent from matching earlier ones, so the
			// PendingIntent built below with request code 0 does not overwrite a previous
			// notification's.
			openIntent.setAction(Long.toString(now));
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			Class activityClass = content.getActivityClass();
			if (activityClass != null) {
				stackBuilder.addParentStack(activityClass);
			}
			stackBuilder.addNextIntent(openIntent);
			PendingIntent activityPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
			notification.putParcelable("a", activityPendingIntent);

			NotificationTime timeslot = currentTimeSlot();
			// immediateIfPossible overrides the time slot, so an immediate request shows even at
			// night.
			boolean immediate = immediateIfPossible || (timeslot == NotificationTime.NOW);
			if (immediate) {
				showNotification(context, notification, false);
				timestamp = now;
				lastScheduledTimes.put(type.getCategory(), timestamp);
			} else {
				timestamp = scheduleAlarm(context, notification, timeslot.startHour);
			}
		} catch (Exception e) {
			ReporterHolder.getReporter().logException(e);
			timestamp = now;
		}
		
		return timestamp;
	}

	/**
	 * Passing true makes analytics log "shownDelayed" instead of "shown".
	 */
	void onAlarmReceived(Context context, Intent intent) {
		Bundle notification = intent.getBundleExtra("n");
		showNotification(context, notification, true);
	}

}
