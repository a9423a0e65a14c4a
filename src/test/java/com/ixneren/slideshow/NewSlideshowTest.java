/*
 * Checks the new-slideshow flow from a freshly launched MainActivity. Choosing the gallery photo
 * source opens PhotoPickerActivity for a result. The two photo paths handed back under "images"
 * become a two-slide slideshow, which is opened in the editor and saved as the only user-generated
 * slideshow.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.slideshow.SlideshowFixtures.idleFor;
import static com.ixneren.testing.Views.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.slideshow.model.Slideshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewSlideshowTest {

    @Test
    public void photosPickedFromTheGallerySourceBecomeANewSlideshow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Launched with no "did" extra, so no slideshow is open and the photo sources are on
        // screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        String gallery = activity.getString(R.string.photo_source_gallery);
        View label = findAll(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && gallery.contentEquals(((TextView) v).getText())).get(0);
        View cell = label;
        // The label itself may have no listener, so the search climbs its parents to the first
        // view that handles clicks, the source's cell.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        idleFor(200);

        // The picker must have been started for a result, since only then can its answer be fed
        // back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker hands back the local paths of the photos under "images".
        ArrayList<String> images = new ArrayList<>(Arrays.asList(
                SlideshowFixtures.writePhoto(context, "a.jpg", Color.RED),
                SlideshowFixtures.writePhoto(context, "b.jpg", Color.BLUE)));
        // The picker's answer is simulated as RESULT_OK with the paths under "images", the key the
        // app reads.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
        idle();

        SlideshowEditorFragment editor = activity.getEditor();
        assertNotNull(editor);
        assertEquals(2, editor.slideshowState.getSlideCount());
        List slideshows = SlideshowFiles.listSlideshows(context, SlideshowFiles.SlideshowType.USER_GENERATED);
        // The list must hold exactly one entry, the new slideshow's id, so no other slideshow was
        // created.
        assertEquals(Arrays.asList(editor.documentId), slideshows);
        Slideshow saved = SlideshowFiles.loadSlideshow(context, editor.documentId);
        // Each slide's background keeps the picked path unchanged and in the order given: a.jpg
        // first, b.jpg second.
        assertEquals(images.get(0), saved.getSlide(0).getBackground().getPath());
        assertEquals(images.get(1), saved.getSlide(1).getBackground().getPath());
    }
}
