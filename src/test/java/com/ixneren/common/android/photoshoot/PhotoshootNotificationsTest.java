/*
 * Checks that scheduling a photoshoot notification through the notifier posts one notification
 * while the photoshoot setting is on, and none once it is off, for both new and historic
 * photoshoot job types. The setting is read and written through PhotoshootSettings.getInstance, so
 * a change made here can carry over into later tests unless it is put back.
 */
package com.ixneren.common.android.photoshoot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixneren.photosuite.jobs.JobType;
import com.ixneren.photosuite.jobs.PhotosuiteNotifier;
import com.ixneren.slideshow.MainActivity;

import notifications.NotificationContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photoshoot notifications are shown only while the user's photoshoot setting is on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoshootNotificationsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    // Switches the setting back on after the test turns it off, so that tests running afterwards
    // do not start with photoshoot notifications off.
    PhotoshootSettings.getInstance(context).setSpnEnabled(true);
  }

  private int show(String jobType) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancelling everything first makes the returned count cover only what this one scheduling
    // call posted: 1 means it was shown and 0 means it was held back.
    manager.cancelAll();
    NotificationContent content = new NotificationContent("Your photoshoot", "12 new photos", null,
        new Intent(context, MainActivity.class), MainActivity.class);
    PhotosuiteNotifier.getInstance().scheduleNotification(context, JobType.byName(jobType), content, true);
    return shadowOf(manager).getAllNotifications().size();
  }

  @Test
  public void photoshootNotificationsFollowTheSetting() {
    assertEquals(1, show("NEW_PHOTOSHOOT"));
    assertEquals(1, show("HISTORIC_PHOTOSHOOT"));

    // From here on, both job types must post nothing, which shows that the setting covers new and
    // historic photoshoots alike.
    PhotoshootSettings.getInstance(context).setSpnEnabled(false);
    assertEquals(0, show("NEW_PHOTOSHOOT"));
    assertEquals(0, show("HISTORIC_PHOTOSHOOT"));
  }
}
