/*
 * Tests the daily clean-up job. It builds one kept slideshow that uses a photo and a voice-over,
 * adds an unreferenced file, a slideshow saved under a "_x_" id and a zip, and backdates these
 * files by three days. After a day of looper time, the "_x_" slideshow, the zip and the leftover
 * are gone, while the referenced files and the thumbnail remain.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CleanUpJobServiceTest {

  /**
   * Creates an empty file, with its parent directories, and backdates its modification time so it
   * counts as old to the job.
   */
  private static File touch(File file, long modified) throws IOException {
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    file.setLastModified(modified);
    return file;
  }

  @Test
  public void cleanUpRemovesDeletedSlideshowsZipsAndUnusedFiles() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    // Three days in ms is 3 × 24 × 3600 × 1000 = 259,200,000; the 3L keeps the product in long
    // arithmetic.
    long old = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;

    Slideshow kept = Slideshow.createSlideshow();
    kept.setAnimationId("CUT");
    kept.setDecoratorId("NONE");
    kept.setVoiceOverFileName("vo_0001.wav");
    Slide slide = new Slide();
    String dir = SlideshowFiles.ensureSlideshowDir(context, "3001");
    slide.setBackground(new Image(0, dir + "/photo.jpg", null, .5f, .5f, 1f, false, 0, 0));
    kept.addSlide(slide);
    SlideshowFiles.saveSlideshowData(context, "3001", SlideshowJson.slideshowToJson(kept));
    File photo = touch(new File(dir, "photo.jpg"), old);
    File voice = touch(new File(dir, "vo_0001.wav"), old);
    // leftover.jpg sits in the kept slideshow's folder but is never referenced, so only it should
    // be removed there.
    File unused = touch(new File(dir, "leftover.jpg"), old);

    // Saved under "_x_3002", this slideshow is what listSlideshows with DELETED returns, so its
    // count falling to zero shows it was removed.
    SlideshowFiles.saveSlideshowData(context, "_x_3002", SlideshowJson.slideshowToJson(Slideshow.createSlideshow()));
    File zip = touch(new File(context.getExternalFilesDir(null), "pack.zip"), old);

    // The app schedules the clean-up every day; a day passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));

    assertEquals(0, SlideshowFiles.listSlideshows(context, SlideshowFiles.SlideshowType.DELETED).size());
    assertFalse(zip.exists());
    assertFalse(unused.exists());
    assertTrue(photo.exists());
    assertTrue(voice.exists());
    assertTrue(SlideshowFiles.hasThumb(context, "3001"));
  }
}
