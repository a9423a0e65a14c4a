/*
 * Writes test photos and saved slideshows into the app's external files and drives the Robolectric
 * main looper. writePhoto writes a solid-colour 320x240 JPEG and returns its path. makeSlideshow
 * uses it for every slide, sets SHUFFLE animation and the NONE effect, saves the JSON under a new
 * user-generated id and returns that id for tests to load or pass to activities. idle runs the
 * tasks due now, while idleFor also moves the looper clock forward so delayed posts fire.
 */
package com.ixneren.slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import app.slideshow.effects.Effect;
import app.slideshow.effects.Transitions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Photos and saved slideshows for the slideshow tests, and running the main looper.
 */
final class SlideshowFixtures {

    private SlideshowFixtures() {
    }

    /** A plain JPEG photo of one colour in the app's external files. */
    static String writePhoto(Context context, String name, int color) throws IOException {
        File dir = context.getExternalFilesDir("photos");
        // The mkdirs result is ignored, so an already existing folder from an earlier call is
        // fine.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A slideshow saved as the editor saves it, one 3 s slide per photo; returns its id. */
    static String makeSlideshow(Context context, int photoCount) throws IOException {
        Slideshow slideshow = Slideshow.createSlideshow();
        slideshow.setAnimationId(Transitions.TransitionType.SHUFFLE.name());
        slideshow.setDecoratorId(Effect.EffectType.NONE.name());
        for (int i = 0; i < photoCount; i++) {
            // System.nanoTime keeps file names apart between calls, so slideshows made earlier in
            // a run keep their photos. The red channel steps by 40 per slide, so slide 2 is
            // rgb(80, 120, 200).
            String path = writePhoto(context, "photo" + System.nanoTime() + ".jpg", Color.rgb(40 * i, 120, 200));
            Slide slide = new Slide();
            slide.setBackground(SlideRenderer.createImageFromFile(path, AspectRatio.RATIO_1x1));
            slide.setDurationMs(Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS, false);
            slideshow.addSlide(slide);
        }
        String id = SlideshowFiles.generateSlideshowId(context, SlideshowFiles.SlideshowType.USER_GENERATED);
        // The JSON is saved the same way as in the editor test, where a slide title is set on a
        // loaded copy and the data saved again.
        SlideshowFiles.saveSlideshowData(context, id, SlideshowJson.slideshowToJson(slideshow));
        return id;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
