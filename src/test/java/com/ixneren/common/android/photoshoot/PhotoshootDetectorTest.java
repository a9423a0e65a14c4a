/*
 * Runs photoshoot detection over photos placed in a fake media store provider, and picks the best
 * photos of a found shoot. A listener set on the detector singleton records each batch of found
 * photoshoots and returns a fixed notification. Preferences hold the dates that the new-photo and
 * historic scans continue from, so each test sets them before scanning.
 */
package com.ixneren.common.android.photoshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.photopicker.TestMedia;

import image.loader.MediaInfo;
import notifications.NotificationContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Photoshoot detection over photos in the media store, and the choice of its best photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoshootDetectorTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

  private TestMedia.MediaProvider media;
  /**
   * Each listener call adds a copy of its batch; a new list exists for each test because JUnit
   * creates a new test instance.
   */
  private final List<List<Photoshoot>> found = new ArrayList<>();

  @Before
  public void setUp() {
    // The provider is registered under the media authority, so the detector's queries reach it.
    media = Robolectric.setupContentProvider(TestMedia.MediaProvider.class, "media");
    PhotoshootDetector.getInstance().setListener((photoshoots, first, historic) -> {
      found.add(new ArrayList<>((List<Photoshoot>) photoshoots));
      return new NotificationContent("found", "photos", null, new Intent(), null);
    });
  }

  private void addPhoto(String dir, String name, long takenAt) throws Exception {
    media.addPhoto(dir, name, dir, takenAt);
  }

  @Test
  public void newPhotosTakenTogetherMakeOnePhotoshoot() throws Exception {
    long now = System.currentTimeMillis();
    long dayAgo = now - TimeUnit.DAYS.toMillis(1);
    // The last scan saw everything up to two days ago.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("photoshoot_lastSeenImageDateTaken", now - TimeUnit.DAYS.toMillis(2)).commit();
    // Twelve photos two minutes apart span 22 minutes.
    for (int i = 0; i < 12; i++) {
      addPhoto(Environment.DIRECTORY_DCIM, "IMG_" + i + ".png", dayAgo + i * 2 * MINUTE);
    }
    addPhoto(Environment.DIRECTORY_DCIM, "Screenshot_1.png", dayAgo + 3 * MINUTE);
    // Too few photos for a photoshoot, five hours later.
    for (int i = 0; i < 3; i++) {
      addPhoto(Environment.DIRECTORY_PICTURES, "late_" + i + ".png", dayAgo + 5 * 60 * MINUTE + i * MINUTE);
    }

    // The returned notification is the listener's, as the title check below shows.
    NotificationContent notification = PhotoshootDetector.getInstance().findNewPhotoshoots(context, new SelectionSettings());
    assertEquals("found", notification.getTitle());
    assertEquals(1, found.size());
    assertEquals(1, found.get(0).size());
    Photoshoot shoot = found.get(0).get(0);
    assertEquals(12, shoot.size());
    // The shoot starts at its oldest photo; the screenshot inside the window is left out, as every
    // item is an IMG_ photo.
    assertEquals(dayAgo, shoot.getStartTime());
    assertTrue(shoot.getTitle(), shoot.getTitle() != null && !shoot.getTitle().isEmpty());
    for (PhotoshootMediaInfo item : shoot.getImageInfoList()) {
      assertTrue(item.getFullMediaUri().contains("IMG_"));
    }
    // The next scan starts after the newest photo seen.
    assertEquals(dayAgo + 5 * 60 * MINUTE + 2 * MINUTE, PreferenceManager.getDefaultSharedPreferences(context)
        .getLong("photoshoot_lastSeenImageDateTaken", 0));
    // A second scan finds nothing newer than the stored date and returns null.
    assertNull(PhotoshootDetector.getInstance().findNewPhotoshoots(context, new SelectionSettings()));

    // The best photos are those with a single open-eyed, smiling face.
    shoot.setImageInfoFaceRects(3, Arrays.asList(new ImageAreaOfInterest2(0.1f, 0.1f, 0.3f, 0.3f,
        "{\"lep\":0.9,\"rep\":0.9,\"sp\":0.8}")));
    shoot.setImageInfoFaceRects(7, Arrays.asList(new ImageAreaOfInterest2(0.5f, 0.5f, 0.7f, 0.7f,
        "{\"lep\":0.8,\"rep\":0.9,\"sp\":0.9}")));
    Photoshoot best = BestMediaSelector.selectMedia(shoot, 2, EnumSet.of(MediaInfo.MediaType.IMAGE));
    // The two photos given faces are chosen, in list order 3 then 7.
    assertEquals(Arrays.asList(shoot.getImageInfoList().get(3), shoot.getImageInfoList().get(7)),
        best.getImageInfoList());
    // Asking for 13 photos from a 12-photo shoot returns null.
    assertNull(BestMediaSelector.selectMedia(shoot, 13, EnumSet.of(MediaInfo.MediaType.IMAGE)));
  }

  @Test
  public void theLastGroupCountsWhenTheOldestPhotoIsSkipped() throws Exception {
    long dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("photoshoot_lastSeenImageDateTaken", dayAgo - TimeUnit.DAYS.toMillis(1)).commit();
    // The skipped screenshot is the oldest photo; the twelve photos after it must still form the
    // final group.
    addPhoto(Environment.DIRECTORY_DCIM, "Screenshot_1.png", dayAgo);
    for (int i = 1; i <= 12; i++) {
      addPhoto(Environment.DIRECTORY_DCIM, "IMG_" + i + ".png", dayAgo + i * MINUTE);
    }

    assertNotNull(PhotoshootDetector.getInstance().findNewPhotoshoots(context, new SelectionSettings()));
    assertEquals(1, found.size());
    assertEquals(12, found.get(0).get(0).size());
  }

  @Test
  public void theHistoricScanStepsPastAWindowWithNoPhotos() throws Exception {
    long tenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("photoshoot_lastHistoricDateChecked", tenDaysAgo).commit();
    // 120 days before the last check lies in the second 90-day window back, between 90 and 180
    // days.
    long shootAt = tenDaysAgo - TimeUnit.DAYS.toMillis(120);
    for (int i = 0; i < 12; i++) {
      addPhoto(Environment.DIRECTORY_DCIM, "OLD_" + i + ".png", shootAt + i * MINUTE);
    }

    // The 90 days before the last check hold no photos; the next run looks at the 90 days before.
    assertNull(PhotoshootDetector.getInstance().findHistoricPhotoshoots(context, new SelectionSettings()));
    assertNotNull(PhotoshootDetector.getInstance().findHistoricPhotoshoots(context, new SelectionSettings()));
    // The second scan reaches the window that holds all twelve old photos.
    assertEquals(12, found.get(0).get(0).size());
  }
}
