/*
 * Checks face detection and the face database in a Robolectric run with native graphics. The first
 * test asks the detector made by FaceDetectorFactory for faces in generated photos, with and
 * without a face cap and extra info, and reads the extras as JSON. The second test adds two photos
 * through the installed test media provider, one expected to hold a face and one not. It then
 * opens the photo picker, lets the main looper run for a second, and reads both the FaceDb
 * singleton and the JSON file it saved.
 */
package com.ixneren.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photopicker.TestMedia;

import facedb.FaceDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Face detection (through the Play services detector, here OpenCV) and the face database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionTest {
  /**
   * The application Robolectric sets up for the running test, shared by the detector factory and
   * the picker.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void detectorCapsTheFacesAndScoresThemOnlyWhenAsked() throws Exception {
    TestMedia.MediaProvider.install();
    FaceDetector2 detector = FaceDetectorFactory.create(context);
    // Both of the first two calls use the rect-only feature, so it must be supported.
    assertTrue(detector.supportsFeature(FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY));

    List<ImageAreaOfInterest2> faces = detector.detectFaces(TestMedia.photo(400, 300, 120), 5,
        FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY);
    // A cap of 5 still yields exactly one face for this picture, and in rect-only mode that face
    // carries no extras.
    assertEquals(1, faces.size());
    assertEquals(null, faces.get(0).getExtras());
    // A cap of 0 gives an empty list rather than an error.
    assertEquals(0, detector.detectFaces(TestMedia.photo(400, 300, 120), 0,
        FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY).size());

    List<ImageAreaOfInterest2> scored = detector.detectFaces(TestMedia.photo(300, 400, 150), 5,
        FaceDetector2.FaceDetectorFeature.FACE_RECTS_WITH_EXTRA_INFO);
    // With extra info the extras come back as a JSON object string. Only the presence of the three
    // keys is checked, not their values.
    JSONObject extras = new JSONObject(scored.get(0).getExtras());
    assertTrue(extras.has("lep") && extras.has("rep") && extras.has("sp"));
  }

  @Test
  public void openingThePickerBuildsTheFaceDatabaseInTheBackground() throws Exception {
    TestMedia.MediaProvider media = TestMedia.MediaProvider.install();
    File dir = context.getExternalFilesDir("media");
    File face = TestMedia.writeJpeg(new File(dir, "face.jpg"), TestMedia.photo(320, 240, 100));
    File plain = TestMedia.writeJpeg(new File(dir, "plain.jpg"), TestMedia.photo(320, 240, 0));
    media.addImage(face, "Camera", 2000);
    media.addImage(plain, "Camera", 1000);

    // Tabs: gallery, faces, videos, search. The picker opens on search, whose neighbours are
    // videos only, so the faces tab does not scan: the database comes from the worker alone.
    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.setFacesTabEnabled(true);
    builder.showVideosTab();
    builder.enableSearch();
    builder.setInitialSource(PhotoPickerActivity.IntentBuilder.Source.SEARCH);
    Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup();
    // One second on the looper clock lets the background build, and whatever it posts back, finish
    // before the database is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    FaceDb db = FaceDb.getInstance();
    // hasFaces answers with a Boolean object, so both outcomes are compared by equality. The
    // faceless photo must be recorded as FALSE, not left out.
    assertEquals(Boolean.TRUE, db.hasFaces(face.getPath()));
    assertEquals(Boolean.FALSE, db.hasFaces(plain.getPath()));
    // The database is also saved under the hidden .ixneren folder of external storage, and that
    // file must name both scanned paths.
    String saved = new String(Files.readAllBytes(
        new File(Environment.getExternalStorageDirectory(), ".ixneren/facedb.json").toPath()));
    assertTrue(saved, saved.contains(face.getPath()) && saved.contains(plain.getPath()));
    // Nothing named cdbf may be left in the app's own external files directory after the build.
    assertFalse(new File(context.getExternalFilesDir(null), "cdbf").exists());
  }
}
