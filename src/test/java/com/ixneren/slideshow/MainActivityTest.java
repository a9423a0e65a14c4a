/*
 * Robolectric tests of the main activity. The first launches it and checks that the document list
 * shows with no editor open. It also checks that the three media and notification permissions are
 * requested and that the gallery source is offered while there are no slideshows. The second turns
 * on the post_share_wall_enabled remote switch and asks the activity to show the post-share wall.
 * It then builds the wall from the started intent and checks that the wall lays out its ads
 * header.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.testing.Views.findAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixneren.photosuite.ads.PostShareWallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityAndShowsTheDocumentList() {
        // The runtime runs the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertTrue(activity.getDocumentList().isVisible());
        assertNull(activity.getEditor());
        // Not granted yet: the start asks for the gallery's photos and videos and the notifications.
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With no slideshow yet, the list offers the photo sources that start one.
        String gallery = activity.getString(R.string.photo_source_gallery);
        // Exactly one visible TextView shows the gallery source label.
        assertEquals(1, findAll(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && v.getVisibility() == View.VISIBLE && gallery.contentEquals(((TextView) v).getText())).size());
    }

    @Test
    public void savingToTheGalleryOpensThePostShareWallWhenTheRemoteSwitchIsOn() {
        // The switch is the string "true" stored under the remote preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
                .putString("post_share_wall_enabled", "true").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertTrue(activity.showPostShareWall(R.string.gallery_save_prompt));
        Intent wall;
        // Skips other started intents, such as the permission request, until the one for
        // PostShareWallActivity.
        do {
            wall = shadowOf(activity).getNextStartedActivity();
        } while (!PostShareWallActivity.class.getName().equals(wall.getComponent().getClassName()));
        // The wall lays out its rows, the ads row among them, without an ad to show.
        PostShareWallActivity shown = Robolectric.buildActivity(PostShareWallActivity.class, wall).setup().visible().get();
        idle();
        // The ads header appears once, even though no ad is loaded.
        assertEquals(1, findAll(shown.getWindow().getDecorView(), v -> v instanceof TextView
                && shown.getString(R.string.ads_header).contentEquals(((TextView) v).getText())).size());
    }
}
