package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.findAll;
import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityAndShowsTheDocumentList() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertTrue(activity.getDocumentList().isVisible());
        assertNull(activity.getEditor());
        // With no slideshow yet, the list offers the photo sources that start one.
        String gallery = activity.getString(R.string.photo_source_gallery);
        assertEquals(1, findAll(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && v.getVisibility() == View.VISIBLE && gallery.contentEquals(((TextView) v).getText())).size());
    }
}
