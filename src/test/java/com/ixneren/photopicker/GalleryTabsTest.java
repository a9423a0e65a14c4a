/*
 * Opens the photo picker on its videos or faces tab over the test media provider and reads back
 * only what is on screen. shownGrid lists the visible section titles first, then one entry per
 * visible cell saying whether its video marker shows. shownTags lists the tags the thumbnails
 * carry once loaded. Each test polls with waitFor until the expected count appears, then checks
 * the exact list.
 */
package com.ixneren.photopicker;

import static com.ixneren.photopicker.TestMedia.onScreen;
import static com.ixneren.testing.Views.findAll;
import static com.ixneren.testing.Waits.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The picker's local tabs: videos, and photos with faces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTabsTest {
  private Context context;
  private TestMedia.MediaProvider media;
  private File dir;

  /**
   * Runs before each test, so each one starts with a newly installed media provider and no media
   * left over.
   */
  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    media = TestMedia.MediaProvider.install();
    dir = context.getExternalFilesDir("media");
  }

  private PhotoPickerActivity open(PhotoPickerActivity.IntentBuilder builder,
      PhotoPickerActivity.IntentBuilder.Source source) {
    // The initial source has to be set before build(), which puts it into the intent.
    builder.setInitialSource(source);
    return Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();
  }

  /** The shown grid's section titles and, per cell, whether it is marked as a video. */
  private static List<String> shownGrid(PhotoPickerActivity activity) {
    View root = activity.getWindow().getDecorView();
    List<String> shown = new ArrayList<>();
    // All titles come before all cells in the result, so the list does not mirror the on-screen
    // interleaving.
    for (View v : findAll(root, R.id.header_text)) {
      if (onScreen(v)) {
        shown.add(((TextView) v).getText().toString());
      }
    }
    for (View v : findAll(root, R.id.video_marker)) {
      // Whether a cell is shown is judged by the marker's parent cell, so a photo cell whose
      // marker is hidden still adds photo.
      if (onScreen((View) v.getParent())) {
        shown.add(v.getVisibility() == View.VISIBLE ? "video" : "photo");
      }
    }
    return shown;
  }

  private static List<Object> shownTags(PhotoPickerActivity activity) {
    List<Object> tags = new ArrayList<>();
    for (View v : findAll(activity.getWindow().getDecorView(), R.id.image)) {
      // A null tag means the thumbnail has not loaded yet, so it is skipped until it has.
      if (onScreen(v) && v.getTag() != null) {
        tags.add(v.getTag());
      }
    }
    return tags;
  }

  @Test
  public void videosTabShowsTheVideosCameraFolderFirst() throws Exception {
    // The single photo is there only to prove it stays out of the videos tab.
    media.addImage(TestMedia.writeJpeg(new File(dir, "p.jpg"), TestMedia.photo(100, 100, 0)), "Camera", 5000);
    media.addVideo(new File(dir, "trip.mp4"), "Trips", 4000);
    media.addVideo(new File(dir, "cam1.mp4"), "Camera", 1000);
    media.addVideo(new File(dir, "cam2.mp4"), "Camera", 2000);

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.showVideosTab();
    builder.setFacesTabEnabled(false);
    PhotoPickerActivity activity = open(builder, PhotoPickerActivity.IntentBuilder.Source.VIDEOS);

    waitFor(() -> shownGrid(activity).size() == 5);
    // Two titles and three videos. Camera comes first even though the Trips video has the largest
    // third argument to addVideo, and the photo is absent.
    assertEquals(List.of("Camera", "Trips", "video", "video", "video"), shownGrid(activity));
  }

  @Test
  public void facesTabShowsOnlyPhotosWithFaces() throws Exception {
    File face1 = TestMedia.writeJpeg(new File(dir, "face1.jpg"), TestMedia.photo(320, 240, 100));
    File plain = TestMedia.writeJpeg(new File(dir, "plain.jpg"), TestMedia.photo(320, 240, 0));
    File face2 = TestMedia.writeJpeg(new File(dir, "face2.jpg"), TestMedia.photo(240, 320, 120));
    // addImage returns the media id that the loaded thumbnail's tag is built from.
    long face1Id = media.addImage(face1, "Camera", 3000);
    media.addImage(plain, "Camera", 2000);
    long face2Id = media.addImage(face2, "Camera", 1000);

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.setFacesTabEnabled(true);
    PhotoPickerActivity activity = open(builder, PhotoPickerActivity.IntentBuilder.Source.FACES);

    waitFor(() -> shownGrid(activity).size() == 3);
    // One title and two cells: the plain photo is left out.
    assertEquals(List.of("Camera", "photo", "photo"), shownGrid(activity));
    // Each thumbnail is tagged with the media id it shows once loaded: the two faces.
    waitFor(() -> shownTags(activity).size() == 2);
    // The tags read id,0, in the order of the third addImage argument, largest first.
    assertEquals(List.of(face1Id + ",0", face2Id + ",0"), shownTags(activity));
  }
}
