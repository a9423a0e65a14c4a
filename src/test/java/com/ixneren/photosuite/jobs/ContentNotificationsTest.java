/*
 * Tests content pack notifications under Robolectric. One test drains the unlocker, adds a single
 * locked pack, runs PeriodicTaskService immediately and checks that the pack is unlocked, the
 * content notification built, its open intent set and the job recorded. The other moves the
 * default time zone so the local hour is 13, schedules a pack notification and checks that it
 * waits for a 16:00 alarm, which shows it when fired.
 */
package com.ixneren.photosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.PackFixtures;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.slideshow.R;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.content.ContentPackRegistry;
import app.content.ContentPackUnlocker;
import notifications.NotificationType;

/**
 * The periodic task service unlocks the next content pack and notifies about it; notifications
 * that come at a quiet time of the day wait for an alarm, whose receiver shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentNotificationsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final TimeZone timeZone = TimeZone.getDefault();

  @After
  public void restoreTimeZone() {
    TimeZone.setDefault(timeZone);
  }

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void periodicTaskUnlocksTheNextPackAndNotifiesAboutIt() throws Exception {
    // Only this test's locked pack is left to unlock.
    ContentPackUnlocker unlocker = ContentPackRegistry.getInstance().getUnlocker();
    // This calls both unlock methods until both return null; while a date pack still unlocks, ||
    // skips unlockNextPack, so date packs drain first. Afterwards the pack added below is the only
    // one left to unlock.
    while (unlocker.unlockNextDatePack() != null || unlocker.unlockNextPack() != null) {
    }
    String packId = PackFixtures.uniqueId("surprise");
    PackFixtures.addToCatalog(context, PackFixtures.pack(packId, "Surprise pack", "\"isLocked\":true,"));

    PeriodicTaskService.schedule(context, PeriodicTaskService.RunMode.IMMEDIATELY);
    // Six seconds of main-looper time let the immediately scheduled job run and post its
    // notification.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

    assertTrue(unlocker.isUnlocked(CatalogProvider.getInstance(context).getCatalog().getPackById(packId)));
    Notification notification = notifications().getNotification(NotificationType.TYPE_CONTENT.getId());
    assertNotNull(notification);
    assertEquals("Surprise pack", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(context.getString(R.string.packs_card_button_text),
        notification.extras.getString(Notification.EXTRA_TEXT));
    // The PendingIntent can hold several intents; the test checks the last one, which opens
    // DownloadPacksCardsActivity with the pack id under "b".
    Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
    Intent open = opens[opens.length - 1];
    assertEquals(DownloadPacksCardsActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(packId, open.getStringExtra("b"));
    // The scheduler's "nst" string records handled job types, each followed by "|".
    assertTrue(context.getSharedPreferences("notificationScheduler", Context.MODE_PRIVATE)
        .getString("nst", "").contains("NON_DATE_CONTENT_PACK|"));
  }

  @Test
  public void aNotificationAtMiddayWaitsForTheAfternoonAlarm() throws Exception {
    // The device clock reads 13:xx: notifications then wait until 16:00.
    int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
    // This picks a GMT offset that makes local time 13:xx. For example, at 02 UTC the offset is
    // 11, giving "GMT+11"; at 20 UTC it is -7.
    int offset = 13 - utcHour;
    offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));

    PhotosuiteNotifier notifier = PhotosuiteNotifier.getInstance();
    long time = notifier.scheduleNotification(context, JobType.byName("DATE_CONTENT_PACK"),
        ContentPackUnlocker.buildPackCard(context, null,
            CatalogProvider.getInstance(context).getCatalog().getPackById("winter")), false);

    Calendar alarmTime = Calendar.getInstance();
    alarmTime.setTimeInMillis(time);
    assertEquals(16, alarmTime.get(Calendar.HOUR_OF_DAY));
    // Nothing is posted yet; the notification exists only as the alarm below, whose trigger time
    // equals the returned time.
    assertNull(notifications().getNotification(NotificationType.TYPE_CONTENT.getId()));
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(time, alarm.getTriggerAtMs());

    // Firing the alarm's PendingIntent and idling the looper runs its receiver, which posts the
    // waiting Winter notification.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    Notification notification = notifications().getNotification(NotificationType.TYPE_CONTENT.getId());
    assertNotNull(notification);
    assertEquals("Winter", notification.extras.getString(Notification.EXTRA_TITLE));
  }
}
