/*
 * Drives the sound editor activity in two ways: with an intent whose source file does not exist,
 * and through the sound picker widget after a track is picked from the media store. In the first
 * case, the activity must finish during setup, cancelled, and report the error and the failing
 * path in its result. In the second case, the widget's outgoing intent is fed to a new editor, its
 * first button is clicked, and the returned title must come from the picked file's name.
 */
package com.ixneren.common.android.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixneren.photopicker.TestMedia;
import com.ixneren.testing.Views;
import com.ixneren.video.rendering.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditSoundActivityTest {

  @Test
  public void unreadableSoundCancelsWithItsPathForADirectImport() {
    // The file is never created, so the editor has nothing to read.
    File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
    Intent intent = new EditSoundActivity.IntentBuilder(RuntimeEnvironment.getApplication())
        .setSourceUri(Uri.fromFile(missing)).setOutputDir(RuntimeEnvironment.getApplication().getCacheDir().getPath())
        .setMaxDuration(1200).setDefaultDuration(600).setReturnErrors(true).build();

    // setup runs the activity through its creation, so the failure must already have been handled
    // by the time this returns.
    EditSoundActivity activity = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    // The result carries an error flag under "eoeo" and the unreadable path under "a", not just a
    // bare cancel code.
    assertTrue(result.getBooleanExtra("eoeo", false));
    assertEquals(missing.getPath(), result.getStringExtra("a"));
    // The title is the file name without its extension: "Rain.mp3" gives "Rain".
    assertEquals("Rain", EditSoundActivity.getTitleFromFileName("Rain.mp3"));
  }

  @Test
  public void aSoundPickedFromTheMediaStoreIsTitledWithItsName() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout container = new FrameLayout(activity);
    activity.setContentView(container);
    SoundPickerWidget widget = new SoundPickerWidget(activity, container, 7, "test",
        SoundPickerWidget.ImportPolicy.ALLOW_IMPORT_AND_MERGE);
    // A sound file is written by the test helper and registered with the test media provider; the
    // returned id forms the content URI that is handed to the widget below.
    File song = new File(activity.getExternalFilesDir("Music"), "Birthday.m4a");
    TestVideos.sound(song, 440, 4000);
    long id = TestMedia.MediaProvider.install().addAudio(song, "Music", 0);
    // The copy is named after the clock (Sound-<ms>.m4a): its length is told for the next 20 s.
    String length = String.valueOf(Math.round(TestVideos.durationSeconds(song) * 1000));
    // The copy's exact name depends on the clock when it is made, so each of the 20000 candidate
    // names gets the same duration in milliseconds; a 4.0 s file, for example, would give "4000".
    long now = System.currentTimeMillis();
    for (long ms = now; ms < now + 20000; ms++) {
      ShadowMediaMetadataRetriever.addMetadata(new File(activity.getExternalCacheDir(), "Sound-" + ms + ".m4a").getPath(),
          MediaMetadataRetriever.METADATA_KEY_DURATION, length);
    }

    // The widget answers the picked URI by starting the editor for a result, which the next line
    // picks up; the request code 9 is passed as given.
    widget.onPickFileResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/" + id)), 9);
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    EditSoundActivity editor = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();
    // Clicks the first Button found in the editor's window, which relies on the accepting button
    // coming first in view order.
    Views.findAll(editor.getWindow().getDecorView(), Button.class).get(0).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    // The title comes back under "cc" as the picked file's base name: Birthday.m4a gives
    // "Birthday".
    assertEquals("Birthday", shadowOf(editor).getResultIntent().getStringExtra("cc"));
  }
}
