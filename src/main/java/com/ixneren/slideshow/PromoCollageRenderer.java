/*
 * Builds a promotional collage image from the first two slides of a slideshow and caches it. Slide
 * backgrounds become collage images, with videos replaced by saved thumbnail files. The default
 * layout, shape style and background preset supply the look, and a sticker is floated on top
 * before the collage renderer draws the bitmap. Once rendered, later calls return the same bitmap
 * whatever the arguments.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import prinetro.assets.BackgroundPresets;
import prinetro.assets.LayoutPresets;
import prinetro.assets.ShapeStyles;
import collage.BackgroundProvider;
import collage.CollageRenderer;
import collage.LayoutProvider;
import collage.StyleProvider;
import collagestyle.AssetUriResolver;
import collagestyle.BackgroundPattern;
import collagestyle.CollageStyle;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.prinetro.model.Background;
import com.ixneren.common.android.prinetro.model.Collage;
import com.ixneren.common.android.prinetro.model.Layout;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.photosuite.editor.JpegWriter;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PromoCollageRenderer {
    /**
     * Set by the first render and never cleared here, so a new instance is needed to render a
     * different slideshow or size.
     */
    private Bitmap cachedBitmap = null;
    private CollageRenderer renderer = new CollageRenderer();

    PromoCollageRenderer() {
    }

    Bitmap renderPromoCollage(Context context, Slideshow slideshow, int minSize) {
        // Returns the cached bitmap even when a different slideshow or minSize is passed.
        if (cachedBitmap != null) return cachedBitmap;

        List<Image> images = new ArrayList<Image>(2);
        List<Slide> slides = slideshow.getSlides();
        for (int i=0; i<slides.size() && i<2; i++) {
            images.add(slides.get(i).getBackground());
        }
        // With a single slide, its image is used twice so the layout always gets two entries; for
        // example, one slide gives [a, a].
        if (images.size() < 2) {
            images.add(images.get(0));
        }

        LayoutProvider layoutPresets = new LayoutPresets();
        Layout layout = layoutPresets.getLayoutForImageCount(images.size());
        Collage collage = new Collage(layout.getId());
        StyleProvider styles = new ShapeStyles();
        CollageStyle shapeStyle = styles.getDefaultStyle();
        BackgroundProvider backgrounds = new BackgroundPresets();
        BackgroundPattern bg = backgrounds.getDefaultBackground();
        collage.setBackground(new Background(shapeStyle.getBackgroundColor(), bg.getPatternId()));
        // Spacing becomes a shrink factor; for example, spacing 0.1 shrinks each area to 0.9.
        collage.setAreaShrinkFactor(1 - shapeStyle.getSpacing());

        for (int i=0; i<images.size(); i++) {
            Image image = images.get(i);
            String imagePath = null;
            if (image.getType() != 3) { // type 3 is a video
                imagePath = image.getPath();
            } else {
                // The thumbnail file is named by slide index, so repeated renders overwrite the
                // same two files in the external cache directory.
                File thumbFile = new File(context.getExternalCacheDir(), "pcm_promotion_video_slide_"+i+".jpg");
                try {
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(image.getPath(), 1); // kind 1: MINI_KIND
                    if (thumb != null) {
                        JpegWriter.saveJpeg(thumbFile.getAbsolutePath(), thumb);
                        imagePath = thumbFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    ReporterHolder.getReporter().reportException(e);
                }
            }
            // An image whose thumbnail could not be made is skipped, leaving its hole unfilled.
            if (imagePath == null) continue;

            // Adds a random tilt within plus or minus 5 degrees to the image's own rotation. For
            // example, a random value of 0.8 gives (0.8 - 0.5) * 10 = +3 degrees.
            float angle = ((float) Math.random() - .5f)*10 + image.getNaturalRotate();

            Image slideImg = new Image(0, imagePath, null, .5f, .5f, 0f, false, angle, 0);
            collage.addImageInHole(slideImg);
        }

        collage.addFloatingImage(
                new Image(1, "sticker:res://sticker_new", "sticker_new", .88f, .88f, .5f, true, -45, 5));

        final int defaultBackgroundColor = 0xFFFAFAFA;
        // The asset resolver throws if it is ever called, so rendering must not look up assets by
        // id.
        cachedBitmap = renderer.renderCollage(context, collage, minSize, defaultBackgroundColor, null, layoutPresets, styles, null, backgrounds, new AssetUriResolver() {
            @Override
            public AssetUri getAssetUri(Context context, String path) {
                throw new IllegalStateException("Provided new style file path, no need to get asset uri by id");
            }
        }, null);

        return cachedBitmap;
    }
}
