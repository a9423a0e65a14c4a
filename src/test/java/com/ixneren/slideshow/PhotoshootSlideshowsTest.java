package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.common.android.photoshoot.PhotoshootDetectorTest;
import com.ixneren.photosuite.jobs.PeriodicTaskService;
import com.ixneren.slideshow.model.Slideshow;

import notifications.NotificationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The periodic job turns a photoshoot of new photos into a slideshow of the photoshoot gallery
 * and posts the notification that opens the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoshootSlideshowsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final TimeZone timeZone = TimeZone.getDefault();

  @After
  public void restoreTimeZone() {
    TimeZone.setDefault(timeZone);
  }

  private void addPhoto(String name, long takenAt) throws Exception {
    File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    folder.mkdirs();
    File file = new File(folder, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ContentValues values = new ContentValues();
    values.put("_data", file.getAbsolutePath());
    values.put("bucket_display_name", "Camera");
    values.put("orientation", 0);
    values.put("datetaken", takenAt);
    context.getContentResolver().insert(Uri.parse("content://media/external/images/media"), values);
  }

  private static TextView findText(View root, int id) {
    if (root.getId() == id && root.isShown()) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = findText(((ViewGroup) root).getChildAt(i), id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void newPhotoshootBecomesAGallerySlideshowWithANotification() throws Exception {
    // The device clock reads 10:xx, when notifications are shown at once.
    int offset = 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
    offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));

    Robolectric.setupContentProvider(PhotoshootDetectorTest.MediaProvider.class, "media");
    long now = System.currentTimeMillis();
    long dayAgo = now - TimeUnit.DAYS.toMillis(1);
    // The last scan saw everything up to two days ago; since then, twelve photos within an hour.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("photoshoot_lastSeenImageDateTaken", now - TimeUnit.DAYS.toMillis(2)).commit();
    for (int i = 0; i < 12; i++) {
      addPhoto("IMG_" + i + ".png", dayAgo + i * TimeUnit.MINUTES.toMillis(2));
    }

    PeriodicTaskService.schedule(context, PeriodicTaskService.RunMode.IMMEDIATELY);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

    List<String> ids = SlideshowFiles.listSlideshows(context, SlideshowFiles.SlideshowType.PHOTOSHOOT);
    assertEquals(1, ids.size());
    Slideshow slideshow = SlideshowFiles.loadSlideshow(context, ids.get(0));
    assertEquals(12, slideshow.size());
    assertTrue(slideshow.getSlide(0).getBackground().getPath().endsWith("IMG_0.png"));
    assertTrue(new File(SlideshowFiles.getThumbPath(context, ids.get(0))).exists());
    assertEquals(1, AppPreferences.getInstance(context).getNonPaidSlideshowCount());

    // No historic scan has run yet, so this is the user's first batch.
    Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(NotificationType.TYPE_PHOTOSHOOT.getId());
    assertNotNull(notification);
    assertEquals(context.getString(R.string.photoshoot_notification_first_title),
        notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(slideshow.getTitle(), notification.extras.getString(Notification.EXTRA_TEXT));
    Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
    Intent open = opens[opens.length - 1];
    assertEquals(AutoGeneratedGalleryActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("notification", open.getStringExtra("kfpnotif"));

    // The notification opens the gallery, which lists the slideshow under the photoshoot's title.
    AutoGeneratedGalleryActivity gallery = Robolectric.buildActivity(AutoGeneratedGalleryActivity.class, open).setup().get();
    Waits.waitFor(() -> {
      TextView title = findText(gallery.getWindow().getDecorView(), R.id.title);
      return title != null && slideshow.getTitle().contentEquals(title.getText());
    });
    assertEquals(0, AppPreferences.getInstance(context).getNonPaidSlideshowCount());
  }
}
