/*
 * Converts slideshows and single slides to and from JSON with Gson. loadSlideshow chooses one of
 * two parsers. Current-format JSON maps straight onto Slideshow's fields, while the legacy
 * short-key format goes through SlideshowDeserializer, which builds slides with SlideDeserializer
 * and images with ImageDeserializer. Either result then passes through upgradeToCurrentVersion,
 * which resolves legacy durations and caps video volume before stamping the current version in
 * place. Saving always writes the reflection-based current format.
 */
package com.ixneren.slideshow.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Loads and saves {@link Slideshow}s from/to JSON.
 */
public abstract class SlideshowJson {
    public static Slideshow loadSlideshow(String json) {
        Slideshow slideshow;
        // The marker is searched for anywhere in the text, so any object whose first key is "a"
        // sends the whole input to the legacy parser.
        if (json.indexOf("{\"a\":")>=0) { // legacy format with short keys
            slideshow = parseLegacySlideshow(json);
        } else {
            slideshow = new Gson().fromJson(json, Slideshow.class);
        }

        upgradeToCurrentVersion(slideshow);

        return slideshow;
    }

    private static Slideshow parseLegacySlideshow(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Slideshow.class, new SlideshowDeserializer());
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, Slideshow.class);
    }

    /**
     * Reads one slide in the current format; no version upgrade applies to it.
     */
    public static Slide parseSlide(String json) {
        return new Gson().fromJson(json, Slide.class);
    }

    /**
     * The steps add up: a version-0 slideshow gets both the duration resolution and the volume
     * cap, and a version-1 slideshow gets only the cap.
     */
    private static void upgradeToCurrentVersion(Slideshow slideshow) {
        if (slideshow.getVersion() == Slideshow.CURRENT_SLIDESHOW_MODEL_VERSION) {
            return;
        }

        if (slideshow.getVersion() <= 0) {
            List<Slide> slides = slideshow.getSlides();
            // Slides are resolved in index order and written back straight away, so each later
            // call to getLegacySlideDurationMs counts the earlier slides as already set.
            for (int i = 0; i < slides.size(); i++) {
                Slide s = slides.get(i);
                int durationMs;
                durationMs = slideshow.getLegacySlideDurationMs(i);

                // The second argument tells whether the slide already had its own duration (not
                // -1) before it was resolved.
                s.setDurationMs(durationMs, s.getDurationMs()!=-1);
            }
        }

        if (slideshow.getVersion() <= 1) {
            // cap the volume of video slides
            List<Slide> slides = slideshow.getSlides();
            for (int i = 0; i < slides.size(); i++) {
                Slide s = slides.get(i);
                // Only video slides whose background volume is above 0.8 are changed, and they are
                // lowered to exactly 0.8.
                if (s.getType() == Slide.SlideType.VIDEO && s.getBackground().getVideoVolume() > 0.8f) {
                    s.getBackground().setVideoVolume(0.8f);
                }
            }
        }

        slideshow.setVersion(Slideshow.CURRENT_SLIDESHOW_MODEL_VERSION);
    }

    public static String slideshowToJson(Slideshow slideshow) {
        return new Gson().toJson(slideshow);
    }

    public static String slideToJson(Slide slide) {
        return new Gson().toJson(slide);
    }

    /**
     * Legacy slide layout: "a" holds the background image and the optional array "b" holds the top
     * images, both read with ImageDeserializer. Any other key is ignored.
     */
    private static class SlideDeserializer implements JsonDeserializer<Slide> {

        @Override
        public Slide deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonSlide = (JsonObject)json;
            Slide slide = new Slide();

            GsonBuilder imageGsonBuilder = new GsonBuilder();
            imageGsonBuilder.registerTypeAdapter(Image.class, new ImageDeserializer());
            Gson imageGson = imageGsonBuilder.create();


            slide.setBackground(imageGson.fromJson(jsonSlide.get("a"), Image.class));

            if (jsonSlide.has("b")) {
                JsonArray topJsonImages = jsonSlide.getAsJsonArray("b");
                for (int i = 0; i < topJsonImages.size(); i++) {
                    slide.addTopImage(imageGson.fromJson(topJsonImages.get(i), Image.class));
                }
            }

            return slide;
        }
    }

    /**
     * Two legacy image layouts reuse the same short keys with different meanings. The layout is
     * chosen by whether "k" holds a boolean. Keys a, b, c, d and e mean the same in both. Example:
     * scale is "j" and mirrored is "l" in the boolean-"k" layout, but "h" and "j" in the other.
     */
    private static class ImageDeserializer implements JsonDeserializer<Image> {

        @Override
        public Image deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonImage = (JsonObject)json;

            String keyFlipped = "k";
            String keyScale = "h";
            String keyRotation = "i";
            String keyMirrored = "j";
            String keyBorderColor = "l";
            String keyBorderWidth = "m";
            String keyCrop = "n";
            String keyType = "o";
            String keyNaturalRotation, keyFilterId, keyFilteredPath;


            // getAsString on a JSON boolean yields "true" or "false"; a numeric "k", such as a
            // border width in the other layout, does not match.
            boolean isNewFormat = jsonImage.has("k") && (jsonImage.get("k").getAsString().equals("true") || jsonImage.get("k").getAsString().equals("false"));
            if (isNewFormat) {
                // "k" holds a boolean in this format
                keyFilteredPath = "r";
                keyFilterId = "q";
                keyNaturalRotation = "h";
                keyScale = "j";
                keyMirrored = "l";
                keyBorderColor = "n";
                keyCrop = "p";

            } else {

                keyNaturalRotation = "f";
                keyBorderWidth = "k";
                keyFlipped = "i";
                keyRotation = "g";
                keyFilteredPath = "p";
                keyFilterId = "o";
                keyType = "m";
            }


            // These keys are read without a has check, so a missing one makes get return null and
            // the call throws.
            Image image = new Image(jsonImage.get("a").getAsInt(),
                    jsonImage.get("b").getAsString(), null,
                    jsonImage.get("d").getAsFloat(),
                    jsonImage.get("e").getAsFloat(),
                    jsonImage.get(keyScale).getAsFloat(),
                    jsonImage.get(keyFlipped).getAsBoolean(),
                    jsonImage.get(keyRotation).getAsFloat(),
                    jsonImage.get(keyType).getAsInt());


            if (jsonImage.has("c")) {
                image.setExtraProperties(jsonImage.get("c").getAsString());
            }

            // Natural rotation and mirroring are also read without a check, so they are required
            // in both layouts.
            image.setNaturalRotate(jsonImage.get(keyNaturalRotation).getAsFloat());

            image.setMirrored(jsonImage.get(keyMirrored).getAsBoolean());

            if (jsonImage.has(keyBorderWidth)) {
                image.setBorderWidthRatio(jsonImage.get(keyBorderWidth).getAsFloat());
            }

            if (jsonImage.has(keyBorderColor)) {
                image.setBorderColor(jsonImage.get(keyBorderColor).getAsInt());
            }

            if (jsonImage.has(keyFilterId)) {
                image.setFilterId(jsonImage.get(keyFilterId).getAsString());
            }

            if (jsonImage.has(keyFilteredPath)) {
                image.setFilteredPath(jsonImage.get(keyFilteredPath).getAsString());
            }

            if (jsonImage.has(keyCrop)) {
                // Crop is read with a plain Gson, so its keys must match Crop's field names.
                image.setCrop(new Gson().fromJson(jsonImage.get(keyCrop), Crop.class));
            }

            return image;
        }
    }

    /**
     * Legacy slideshow layout: "c" holds the sound, "d" the animation, "e" the decorator, "f" and
     * "g" the duration type and value, "b" the slides and the optional "k" the background image.
     * The title and the other settings keep their defaults.
     */
    private static class SlideshowDeserializer implements JsonDeserializer<Slideshow> {
        @Override
        public Slideshow deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject jsonSlideshow = (JsonObject)json;

            // Version 0 makes upgradeToCurrentVersion run both steps, including the legacy
            // duration resolution that needs "f" and "g".
            Slideshow slideshow = Slideshow.createCompatibilitySlideshow(0);
            slideshow.setSoundId(jsonSlideshow.get("c").getAsString());
            slideshow.setAnimationId(jsonSlideshow.get("d").getAsString());
            slideshow.setDecoratorId(jsonSlideshow.get("e").getAsString());
            slideshow.setLegacyDurationType(jsonSlideshow.get("f").getAsInt());
            slideshow.setLegacyDurationValue(jsonSlideshow.get("g").getAsFloat());

            GsonBuilder slideGsonBuilder = new GsonBuilder();
            slideGsonBuilder.registerTypeAdapter(Slide.class, new SlideDeserializer());
            Gson slideGson = slideGsonBuilder.create();


            JsonArray slides = jsonSlideshow.getAsJsonArray("b");
            for (int i = 0; i < slides.size(); i++) {
                slideshow.addSlide(slideGson.fromJson(slides.get(i), Slide.class));
            }

            if (jsonSlideshow.has("k")) {
                GsonBuilder imageGsonBuilder = new GsonBuilder();
                imageGsonBuilder.registerTypeAdapter(Image.class, new ImageDeserializer());
                Gson imageGson = imageGsonBuilder.create();
                slideshow.setCustomBackgroundImage(imageGson.fromJson(jsonSlideshow.get("k"), Image.class));
            }

            return slideshow;
        }
    }
}
