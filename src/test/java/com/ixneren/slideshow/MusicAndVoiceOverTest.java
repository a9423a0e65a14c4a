/*
 * Drives the slideshow editor in MainActivity under Robolectric through its views. The first test
 * seeds a saved slideshow with a voice-over file, then picks music through the sound list and its
 * preview dialog, drags the voice-over volume bar and deletes the voice-over after a confirmation.
 * The second test checks that recording waits for the microphone permission answer, and that it
 * starts only once that answer is a grant. Most UI steps are followed by idling before their
 * effects are asserted.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.slideshow.SlideshowFixtures.idleFor;
import static com.ixneren.testing.Views.findAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicAndVoiceOverTest {

    /**
     * Returns the first TextView under root whose text equals the given string exactly, compared
     * by content so that any CharSequence type the view holds still matches.
     */
    private static View withText(View root, String text) {
        return findAll(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
    }

    @Test
    public void picksMusicSetsTheVoiceOverVolumeAndDeletesTheVoiceOver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The sound preview plays the sound: 3 s of media for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String id = SlideshowFixtures.makeSlideshow(context, 2);
        // A recorded voice-over lies in the slideshow's folder.
        Slideshow slideshow = SlideshowFiles.loadSlideshow(context, id);
        // The file is created empty on disk, named in the model and saved as JSON before the
        // activity starts, so the editor loads a slideshow whose voice-over exists both in its
        // data and in its folder.
        new File(SlideshowFiles.getSlideshowDir(context, id), "vo_1.wav").createNewFile();
        slideshow.setVoiceOverFileName("vo_1.wav");
        SlideshowFiles.saveSlideshowData(context, id, SlideshowJson.slideshowToJson(slideshow));

        // The "did" extra carries the slideshow id, so the editor opens this seeded slideshow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
        idle();
        SlideshowEditorFragment editor = activity.getEditor();
        View root = editor.getView();

        // Music: the sound picker's preview of a sound, then "use this sound".
        root.findViewById(R.id.music_button).performClick();
        idle();
        View musicPanel = root.findViewById(R.id.music_panel);
        assertEquals(View.VISIBLE, musicPanel.getVisibility());
        // The list starts with silence, import and join; the app's sound (3 s) follows.
        ((RecyclerView) musicPanel.findViewById(R.id.sp_sound_list)).scrollToPosition(3);
        idle();
        // The 3000 ms from the media info is shown as "0:03", which picks out the app's sound row
        // among the visible click targets.
        findAll(musicPanel, v -> v.getId() == R.id.sp_click_target && v.isShown()
                && ((TextView) v.findViewById(R.id.sp_duration)).getText().toString().contains("0:03")).get(0).performClick();
        idle();
        // The preview dialog is the most recent one shown, and its select button is found by its
        // label text.
        Dialog preview = ShadowDialog.getLatestDialog();
        withText(preview.getWindow().getDecorView(), activity.getString(R.string.sp_select)).performClick();
        idle();
        assertEquals("sound_calm.m4a", editor.slideshowState.getSoundId());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tools_panel).getVisibility());

        // Voice-over: the panel takes the bottom, and its bar sets the voice-over volume.
        root.findViewById(R.id.voice_over_button).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.voice_over_panel).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.movie_player).getVisibility());
        SeekBar volume = root.findViewById(R.id.volumeSeekBar);
        // All three events share one down time and advance their event time by 50 ms, so they form
        // a single gesture: down at the middle of the bar, then a move and a lift at 30% of its
        // width.
        long now = SystemClock.uptimeMillis();
        float y = volume.getHeight() / 2f;
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, volume.getWidth() * 0.3f, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, volume.getWidth() * 0.3f, y, 0));
        // The model stores progress divided by ten; a progress of 3, for example, is saved as a
        // volume of 0.3.
        assertEquals(volume.getProgress() / 10f, editor.slideshowState.getSlideshow().getVoiceOverVolume(), 0.001f);
        // A drag to the left part of the bar must leave the progress below 8.
        assertTrue(volume.getProgress() < 8);

        // Deleting the voice-over asks first, then removes it from the slideshow and its folder.
        View delete = root.findViewById(R.id.deleteVoiceOver);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The delete click only raises the confirmation; the voice-over stays until the positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(editor.slideshowState.getSlideshow().getVoiceOverFileName());
        assertFalse(new File(SlideshowFiles.getSlideshowDir(context, id), "vo_1.wav").exists());

        // Back closes the panel.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tools_panel).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.voice_over_panel).getVisibility());
    }

    @Test
    public void recordAsksForTheMicrophoneAndRecordsOnceItIsGranted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = SlideshowFixtures.makeSlideshow(context, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
        idle();
        View root = activity.getEditor().getView();
        root.findViewById(R.id.voice_over_button).performClick();
        idleFor(500);
        View recording = root.findViewById(R.id.recordingIndicator);

        // Denied: pressing record asks for the microphone and records nothing.
        root.findViewById(R.id.recordButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Pressing record with no permission asks for it and leaves the indicator invisible until
        // an answer arrives.
        assertEquals(View.INVISIBLE, recording.getVisibility());
        // The denied answer is delivered straight to the activity with the same request code and
        // permissions, which triggers the denial toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.microphone_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, recording.getVisibility());

        // Granted: it records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same request is answered again, now granted, and recording starts without a second
        // press of the record button.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, recording.getVisibility());
    }
}
