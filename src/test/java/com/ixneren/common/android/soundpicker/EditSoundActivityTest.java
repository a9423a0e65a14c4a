package com.ixneren.common.android.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditSoundActivityTest {

  @Test
  public void unreadableSoundCancelsWithItsPathForADirectImport() {
    File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
    Intent intent = new EditSoundActivity.IntentBuilder(RuntimeEnvironment.getApplication())
        .setSourceUri(Uri.fromFile(missing)).setOutputDir(RuntimeEnvironment.getApplication().getCacheDir().getPath())
        .setMaxDuration(1200).setDefaultDuration(600).setReturnErrors(true).build();

    EditSoundActivity activity = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertTrue(result.getBooleanExtra("eoeo", false));
    assertEquals(missing.getPath(), result.getStringExtra("a"));
    assertEquals("Rain", EditSoundActivity.getTitleFromFileName("Rain.mp3"));
  }
}
