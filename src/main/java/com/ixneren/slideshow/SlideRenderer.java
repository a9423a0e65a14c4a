/*
 * Renders slideshow slides into bitmaps and assembles video timelines with their background music
 * and voice-over. renderSlideWithOptions allocates a bitmap sized from a width and an aspect
 * ratio. It paints the background colour, the background image, the foreground images and stickers
 * with their borders, and then the title, in that order. Each layer can be switched off by its
 * mode enum, and an optional cancel signal is checked between stages. The preview and
 * square-thumbnail helpers go through that renderer. createSlideVideo builds a timeline from a
 * transition, applies effects, then adds music and voice-over trimmed to the length from
 * getTotalDurationMs.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.WindowManager;

import app.content.ContentRepository;
import ids.ColorIds;
import ids.DimenIds;
import app.ids.EffectResources;
import app.ids.ResourceIds;
import app.imaging.ImageLoadResult;
import app.imaging.LoadError;
import app.slideshow.effects.Effect;
import app.slideshow.effects.RenderContext;
import app.slideshow.effects.Transitions;
import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;
import app.video.transition.CutTransition;
import geometry.FloatMath;
import geometry.Interpolation;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.FaceDetector;
import com.ixneren.common.android.ImageSizes;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.SoundMetadata;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.video.AudioTrackObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Renderer slides to Bitmap or Video.
 */
public abstract class SlideRenderer {
    /**
     * Tag passed to Logger2 for this class's warnings and errors.
     */
    private static final String LOG_TAG = "J";

    /**
     * What background image should be rendered.
     */
    public enum BackgroundMode {
        SHOW,
        DO_NOT_SHOW
    }

    /**
     * What stickers should be rendered.
     */
    public enum StickerMode {
        SHOW,
        DO_NOT_SHOW
    }

    /**
     * What foreground images should be rendered.
     */
    public enum ForegroundMode {
        SHOW,
        DO_NOT_SHOW
    }

    /**
     * What title should be rendered.
     */
    public enum TitleMode {
        SHOW,
        DO_NOT_SHOW
    }

    /**
     * Polled by renderSlideWithOptions before and between drawing stages; once it reports true,
     * the method returns ImageLoadResult.cancelled instead of the partly drawn bitmap.
     */
    public interface CancelSignal {
        boolean isCancelled();
    }

    /**
     * Applies scale according to the image's mirror property.
     */
    public static void applyMirroredScale(Matrix matrix, Image image, float scale) {
        // The flip is posted after the caller centres the bitmap on the origin and before its
        // rotation, so it mirrors about the image centre. With a natural rotation of 0 or 180, or
        // with a crop, x is negated; for other natural rotations without a crop, y is negated
        // instead.
        if (!image.isMirrored()) {
            matrix.postScale(scale, scale);
        } else {
            if (image.getNaturalRotate() == 0 || image.getNaturalRotate() == 180 || image.hasCrop()) {
                matrix.postScale(-scale, scale);
            } else {
                matrix.postScale(scale, -scale);
            }
        }
    }


    /**
     * Re-runs createImageFromFile on the image's path, including scale, face detection and
     * centring. Only width ratio, rotation and centre are copied back; crop, borders, type and
     * other fields of the given image are kept.
     */
    public static void refreshImageFromFile(final Image image, AspectRatio aspectRatio) {
        Image freshImage = createImageFromFile(image.getPath(), aspectRatio);
        image.setWidthRatio(freshImage.getWidthRatio(), false);
        image.setRotate(freshImage.getRotate());
        image.setCenterXRatio(freshImage.getCenterXRatio());
        image.setCenterYRatio(freshImage.getCenterYRatio());
    }

    /**
     * Lays audio clips end to end from time 0 until totalDurationmillis is covered. A sound with
     * extra tracks is replaced by that list of tracks, played in order; otherwise the sound itself
     * is repeated.
     */
    private static void addBackgroundMusic(Context context, VideoTimeline videoTimeline, String soundId, int totalDurationmillis) {
        Sound sound = ContentRepository.getInstance(context).getSound(soundId);
        if (sound != null && sound.getUri() != null) {
            List<Sound> sounds = new ArrayList<Sound>();
            List<String> extraTracks = sound.getExtraTracks();
            if (extraTracks != null) {
                for (String extraTrackId : extraTracks) {
                    sounds.add(ContentRepository.getInstance(context).getSound(extraTrackId));
                }
            } else {
                sounds.add(sound);
            }

            boolean hasNext = true;
            int atTime = 0;
            // Minimum time that must remain before another pass through the track list starts: 20%
            // of the main sound's length, but at least 3000 ms. A 60000 ms sound gives 12000 ms,
            // so a pass that ends with 10 s left starts no new loop.
            int minLoopDuration = FloatMath.max((int)(sound.getDurationMillis() * 0.2f), 3000);

            int i = 0;
            while (hasNext) {
                // Each clip is cut to the time left. Inside a pass, the next track follows
                // whenever any time remains; minLoopDuration is checked only when the list wraps.
                // Example: total 50000 and one 20000 ms sound (minimum 4000): clips at 0, 20000
                // and 40000, the last cut to 10000.
                Sound nextSound = sounds.get(i);

                int atEnd = totalDurationmillis - atTime;
                int duration = Math.min(atEnd, nextSound.getDurationMillis());
                videoTimeline.addAnimatedText(getSoundFilePath(context, nextSound),
                        atTime, 0, duration, 1.0f, AudioTrackObject.TrackType.BACKGROUND_MUSIC);
                atTime += duration;

                i++;
                if (i == sounds.size()) {
                    i = 0;

                    hasNext = (totalDurationmillis - atTime >= minLoopDuration);
                } else {
                    hasNext = totalDurationmillis - atTime > 0;
                }
            }

            // Fade-out is requested only when the music reaches the end of the video; if looping
            // stopped early because of minLoopDuration, the music simply ends before the slides.
            if (totalDurationmillis<= atTime) {
                videoTimeline.setFadeOutMode(VideoTimeline.FadeOutMode.FADE_OUT_BACKGROUND_MUSIC);
            }
        } else {
            // A sound that is missing or has no URI is reported rather than thrown, and the
            // timeline is left without background music.
            ReporterHolder.getReporter().report(new IllegalStateException("can't get sound from installed content items: " + soundId));
        }
    }

    /**
     * Adds one voice-over track starting at 0 at the given volume. It returns without a track when
     * the volume is zero, no file name is set, the file is absent, or its duration cannot be read
     * (that last case is logged). slideshowId receives the session id passed to createSlideVideo.
     */
    private static void addVoiceOver(Context context, String slideshowId,
                                     VideoTimeline videoTimeline, int totalDurationMillis,
                                     String voiceOverFileName, float voiceOverVolume) {
        if (voiceOverVolume == 0 || voiceOverFileName == null) {
            return;
        }

        String voiceOverFilePath = SlideshowFiles.getVoiceOverPath(context, slideshowId, voiceOverFileName);
        File voiceOverFile = new File(voiceOverFilePath);
        if (!voiceOverFile.exists()) {
            return;
        }

        int voiceOverLengthMillis;
        try {
            voiceOverLengthMillis = SoundMetadata.readDuration(context, voiceOverFilePath);
        } catch (IOException ex) {
            Logger2.error(LOG_TAG, "error reading meta data of voice-over file: " + voiceOverFilePath, ex);
            return;
        }

        // The track is cut to the shorter of video and recording; a 90000 ms recording under a
        // 60000 ms video yields a 60000 ms track.
        int outputLengthMillis = Math.min(totalDurationMillis, voiceOverLengthMillis);
        videoTimeline.addAnimatedText(voiceOverFilePath, 0, 0,
                outputLengthMillis, voiceOverVolume, AudioTrackObject.TrackType.VOICE_OVER);
    }

    /**
     * Renders the preview on a new thread at maximum priority and stores it with saveLargeThumb;
     * nothing is saved when the render gives no bitmap. The caller gets no completion callback.
     */
    public static void saveThumbnailAsync(final Context context, final Slideshow slideshow, final String slideshowId) {
        new Thread() {
            @Override
            public void run() {
                setPriority(MAX_PRIORITY);
                Bitmap bitmap = createPreviewBitmap(context, slideshow, slideshowId);
                if (bitmap != null) {
                    SlideshowFiles.saveLargeThumb(context, slideshowId, bitmap);
                }
            }
        }.start();
    }

    /**
     * Shorthand for renderSlideWithOptions without placeholder text and without cancellation.
     */
    public static ImageLoadResult renderSlide(Context context, String slideshowDir, Slide slide,
                                              int width, AspectRatio aspectRatio,
                                              BackgroundMode backgroundMode, ForegroundMode foregroundMode, StickerMode stickerMode,
                                              TitleMode titleMode, int backgroundColor, int defaultTextColor) {
        return renderSlideWithOptions(context, slideshowDir, slide, width, aspectRatio,
                backgroundMode, foregroundMode, stickerMode, titleMode, backgroundColor,
                defaultTextColor, false, null);
    }

    /**
     * Returns an ImageLoadResult holding the finished bitmap, or an error, outOfMemory or
     * cancelled result. A background load error other than a missing file aborts the render.
     * Geometry is always taken from the allocated bitmap, so it stays consistent when the
     * resolution had to be halved.
     */
    public static ImageLoadResult renderSlideWithOptions(Context context, String slideshowDir,
                                              Slide slide,
                                              int width, AspectRatio aspectRatio, BackgroundMode backgroundMode,
                                              ForegroundMode foregroundMode, StickerMode stickerMode,
                                              TitleMode titleMode, int backgroundColor, int defaultTextColor,
                                              boolean drawPlaceholderText, CancelSignal cancelSignal) {
        // Height follows from width and ratio; 1920 at 16:9 gives 1080.
        int height = FloatMath.round(width / aspectRatio.getRatio());

        Bitmap slideBitmap;
        try {
            slideBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            Logger2.warn(LOG_TAG, "Out of memory creating bitmap, trying to reduce resolution");
            slideBitmap = null;
        }

        // After an OutOfMemoryError both sides are halved once and allocation is retried, so
        // 1920x1080 becomes 960x540; the caller then receives a smaller bitmap than requested. A
        // second failure returns outOfMemory.
        if (slideBitmap == null) {
            // reduce resolution in order to avoid OOM
            width = width / 2;
            height = height / 2;
            try {
                slideBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
                return ImageLoadResult.outOfMemory;
            }

            if (slideBitmap == null) {
                return ImageLoadResult.outOfMemory;
            }
        }

        // The fill comes first so that uncovered areas show the background colour;
        // createSquareThumbnail passes Color.TRANSPARENT for its overlay layer so it can composite
        // that layer.
        slideBitmap.eraseColor(backgroundColor);

        Canvas canvas = new Canvas(slideBitmap);

        if (cancelSignal != null && cancelSignal.isCancelled()) {
            return ImageLoadResult.cancelled;
        }
        Image backgroundImage = slide.getBackground();

        // Reflects the possibly halved width. It is the base for background scaling, border widths
        // and border paths.
        float backgroundWidth = width;


        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        if (backgroundMode == BackgroundMode.SHOW) {

            Bitmap bmp = null;
            float scaledBackgroundWidth = backgroundWidth;
            // True only when the real background loaded; the missing-file placeholder is instead
            // fitted to the slide and never uses the image's own transform.
            boolean useUserSpecifiedTransformation = false;
            boolean showPlaceholderBitmapText = false;
            if (backgroundImage != null) {
                ImageLoadResult backgroundImageLoadResult =
                        VideoThumbnails.loadThumbnail(context, backgroundImage, width, slideshowDir);

                if (backgroundImageLoadResult.isError()) {
                    // A missing file is replaced by the placeholder drawable so the slide still
                    // renders; any other load error is returned to the caller as is.
                    if (backgroundImageLoadResult.getError() == LoadError.FILE_NOT_FOUND) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;

                        bmp = BitmapFactory.decodeResource(context.getResources(),
                                EffectResources.missing_file_placeholder, options);
                        showPlaceholderBitmapText = true;
                    } else {
                        return backgroundImageLoadResult;
                    }
                } else {
                    bmp = backgroundImageLoadResult.getBitmap();
                    useUserSpecifiedTransformation = true;
                    // The width ratio is the fraction of slide width the image spans: 1.2 on a
                    // 1000 px slide makes it 1200 px wide, overflowing both sides.
                    scaledBackgroundWidth = backgroundWidth * backgroundImage.getWidthRatio();
                }
            }

            if (cancelSignal != null && cancelSignal.isCancelled()) {
                return ImageLoadResult.cancelled;
            }

            matrix.reset();
            if (bmp != null) {
                // The point at (centerXRatio, centerYRatio) of the bitmap is moved to the origin,
                // then the bitmap is scaled and rotated about that point and moved to the slide
                // centre. That chosen image point therefore always lands at the slide centre.
                if (useUserSpecifiedTransformation) {
                    // paint the bitmap using the user-specified transformation
                    matrix.postTranslate(-bmp.getWidth() * backgroundImage.getCenterXRatio(),
                                         -bmp.getHeight() * backgroundImage.getCenterYRatio());
                    float scale = scaledBackgroundWidth / bmp.getWidth();
                    matrix.postScale(scale, scale);
                    matrix.postRotate(backgroundImage.getRotate());
                    matrix.postTranslate(slideBitmap.getWidth() / 2, slideBitmap.getHeight() / 2);
                } else {
                    // center the bitmap at half the size that fits the canvas
                    matrix.postTranslate(-0.5f * bmp.getWidth(), -0.5f * bmp.getHeight());
                    // The placeholder gets half the largest uniform scale that fits: a 200x200
                    // drawable on a 1000x500 slide gets min(5, 2.5) * 0.5 = 1.25, so it is drawn
                    // at 250x250.
                    float scale = FloatMath.smallerOf(
                            (float) slideBitmap.getWidth() / (float) bmp.getWidth(),
                            (float) slideBitmap.getHeight() / (float) bmp.getHeight()) * 0.5f;
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(slideBitmap.getWidth() / 2, slideBitmap.getHeight() / 2);
                }

                canvas.drawBitmap(bmp, matrix, paint);

                // The message is drawn only when the placeholder was used and the caller asked for
                // text.
                if (showPlaceholderBitmapText && drawPlaceholderText) {
                    String title;
                    if (backgroundImage.getType() == 3) { // video
                        title = context.getString(ResourceIds.missing_video_message);
                    } else {
                        title = context.getString(ResourceIds.missing_image_message);
                    }

                    Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    titlePaint.setTextAlign(Paint.Align.CENTER);
                    // Text height is one fifteenth of the canvas width. The baseline uses integer
                    // division before multiplying, so a 608 px tall canvas puts it at 60 * 8 =
                    // 480.
                    titlePaint.setTextSize(canvas.getWidth() / 15);
                    titlePaint.setColor(Color.WHITE);

                    canvas.drawText(title, canvas.getWidth() / 2,
                            canvas.getHeight() / 10 * 8, titlePaint);
                }

            }
        }

        if (cancelSignal != null && cancelSignal.isCancelled()) {
            return ImageLoadResult.cancelled;
        }

        // Foreground images are drawn in list order, so later ones cover earlier ones. One matrix
        // and one paint are reused for every image.
        if (foregroundMode == ForegroundMode.SHOW) {
            Paint borderPaint = null;
            for (Image foregroudImage : slide.getTopImages()) {

                // Every foreground image, not only stickers, is loaded through loadStickerBitmap;
                // an image that fails to load is skipped along with its border.
                Bitmap foregroundBitmap
                        = StickerBitmaps.loadStickerBitmap(context,
                        foregroudImage.getEffectivePath(), slideBitmap.getWidth(), foregroudImage.getWidthRatio(), slideshowDir);
                if (foregroundBitmap == null) {
                    continue;
                }

                // Stickers are filtered by stickerMode only after loading; other foreground types
                // ignore stickerMode.
                if (foregroudImage.getType() == 4) { // sticker
                    if (stickerMode == StickerMode.DO_NOT_SHOW) {
                        continue;
                    }

                    ContentItem mediaItem = ContentRepository.getInstance(context)
                            .getItem(foregroudImage.getContentItemId());
                    AnimatedSticker sticker = (AnimatedSticker) ContentRepository
                            .getInstance(context).getSticker(mediaItem.getId());

                    // A pivot of -1 is replaced by half of the sticker size before applyPivot is
                    // used.
                    int pivot = sticker.getPivot();
                    if (pivot == -1) {
                        pivot = sticker.getSize() / 2;
                    }
                    foregroundBitmap = sticker.applyPivot(foregroundBitmap, pivot);
                }

                // The crop branch draws the mask-shaped bitmap from cropBitmap and scales it by
                // the cropped width. Both branches centre the bitmap on the origin, scale with
                // mirroring, rotate, and move it to centre ratios times the slide size. Unlike the
                // background, these ratios are positions on the slide, not in the image.
                if (foregroudImage.hasCrop()) {
                    Bitmap croppedForegroundBitmap = cropBitmap(foregroundBitmap, foregroudImage);

                    matrix.reset();
                    // Example: a 1000 px slide, width ratio 0.4 and an 800 px bitmap give scale
                    // 0.5, so the image is drawn 400 px wide.
                    float scale = (float) slideBitmap.getWidth() *
                            foregroudImage.getWidthRatio()/
                            (float) croppedForegroundBitmap.getWidth();
                    matrix.postTranslate(
                            -croppedForegroundBitmap.getWidth() / 2, -croppedForegroundBitmap.getHeight() / 2);
                    applyMirroredScale(matrix, foregroudImage, scale);
                    matrix.postRotate(foregroudImage.getRotate());
                    matrix.postTranslate(
                            foregroudImage.getCenterXRatio() * slideBitmap.getWidth(),
                            foregroudImage.getCenterYRatio() * slideBitmap.getHeight());
                    canvas.drawBitmap(croppedForegroundBitmap, matrix, paint);

                } else {
                    matrix.reset();
                    float scale = (float) slideBitmap.getWidth() *
                            foregroudImage.getWidthRatio() /
                            (float) foregroundBitmap.getWidth();

                    matrix.postTranslate(
                            -foregroundBitmap.getWidth() / 2, -foregroundBitmap.getHeight() / 2);
                    applyMirroredScale(matrix, foregroudImage, scale);
                    matrix.postRotate(foregroudImage.getRotate());
                    matrix.postTranslate(
                            foregroudImage.getCenterXRatio() * slideBitmap.getWidth(),
                            foregroudImage.getCenterYRatio() * slideBitmap.getHeight());
                    canvas.drawBitmap(foregroundBitmap, matrix, paint);
                }

                // Border width is relative to the slide width and is stroked after the image,
                // centred on its outline, so half of it covers the image edge.
                float borderWidth = getBorderWidth(foregroudImage, backgroundWidth);
                if (borderWidth > 0) {
                    // A single stroke paint is created lazily and reused; colour and width are set
                    // again for each image.
                    if (borderPaint == null) {
                        borderPaint = new Paint();
                        borderPaint.setStyle(Paint.Style.STROKE);
                    }
                    borderPaint.setColor(getBorderColorOrDefault(foregroudImage));
                    borderPaint.setStrokeWidth(borderWidth);

                    Path borderPath = null;
                    // Cropped images are outlined along their crop shape. Others get a rectangle
                    // sized from the uncropped bitmap's aspect.
                    if (foregroudImage.hasCrop()) {
                        borderPath = createCropPath(foregroudImage, backgroundWidth, height);
                    } else {
                        borderPath = createDefaultBorderPath(foregroudImage, backgroundWidth, height, foregroundBitmap);
                    }

                    if (borderPath != null) {
                        canvas.drawPath(borderPath, borderPaint);
                    }
                }
            }
        }

        // The title is drawn last so it lies above every other layer.
        if (titleMode == TitleMode.SHOW) {
            drawTitle(context, slide, canvas, defaultTextColor);
        }

        return new ImageLoadResult(slideBitmap);
    }

    /**
     * Draws only the title on a new bitmap of the slide's size. No background fill is painted, and
     * there is no reduced-size retry, so an OutOfMemoryError reaches the caller.
     */
    public static Bitmap renderTitleBitmap(Context context, Slide slide, int width, AspectRatio aspectRatio, int defaultTextColor) {
        int height = FloatMath.round(width / aspectRatio.getRatio());
        Bitmap titleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(titleBitmap);

        drawTitle(context, slide, canvas, defaultTextColor);

        return titleBitmap;
    }

    /**
     * Picks the widest frame with the slideshow's ratio that fits the screen, then renders the
     * first slide, without its title, at 80% of that width.
     */
    public static Bitmap createPreviewBitmap(Context context, Slideshow slideshow, String slideshowId) {
        String slideshowDir = SlideshowFiles.getSlideshowDir(context, slideshowId);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        AspectRatio aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId());
        float aspectRatioF = aspectRatio.getRatio();
        Point screenSize = AppInfo.getScreenSize(context);

        int width;
        // If a full-width frame would be taller than the screen, the width is taken from the
        // height instead. A 1920x1080 screen with a 1:1 ratio gives width 1080 and a 864 px
        // render; a 1080x1920 screen at 16:9 keeps width 1080.
        if (((int) (screenSize.x / aspectRatioF)) > screenSize.y) {
            width = (int) (screenSize.y * aspectRatioF);
        } else {
            width = screenSize.x;
        }

        wm.getDefaultDisplay();
        return SlideRenderer.renderSlide(context, slideshowDir, slideshow.getSlide(0),
                (int) (width * 0.8f), aspectRatio, BackgroundMode.SHOW, ForegroundMode.SHOW,
                StickerMode.SHOW, TitleMode.DO_NOT_SHOW,
                context.getResources().getColor(ColorIds.preview_background),
                slideshow.getThemeColor()).getBitmap();
    }

    /**
     * Renders the first slide so that its shorter side is about the thumbnail size, then crops the
     * centre square. Any overlay slide is composited in the same position.
     */
    public static Bitmap createSquareThumbnail(Context context, Slideshow slideshow, String slideshowId) {
        String slideshowDir = SlideshowFiles.getSlideshowDir(context, slideshowId);
        int thumbnailSizePx = (int)context.getResources().getDimension(DimenIds.thumbnail_size);
        float aspectRatioF = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();


        int thumbnailWidthPx = thumbnailSizePx;
        // For landscape ratios the width is enlarged so that the height becomes the thumbnail
        // size: a size of 200 at ratio 1.5 renders 300x200. Portrait ratios keep the width as the
        // short side.
        if (aspectRatioF > 1) {
            thumbnailWidthPx = (int)(thumbnailSizePx * aspectRatioF);
        }

        AspectRatio aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId());
        Bitmap slideBitmap = SlideRenderer.renderSlide(
                context, slideshowDir, slideshow.getSlide(0),
                thumbnailWidthPx, aspectRatio, BackgroundMode.SHOW, ForegroundMode.SHOW,
                StickerMode.SHOW, TitleMode.DO_NOT_SHOW,
                context.getResources().getColor(ColorIds.preview_background),
                slideshow.getThemeColor()).getBitmap();

        if (slideBitmap == null) {
            return null;
        }

        int squareSideSize = Math.min(slideBitmap.getWidth(), slideBitmap.getHeight());
        // The offsets are zero or negative, shifting the longer side so that its middle lands in
        // the square; for 300x200, the side is 200, offsetX is -50 and offsetY is 0.
        int bitmapOffsetX = (squareSideSize - slideBitmap.getWidth()) / 2;
        int bitmapOffsetY = (squareSideSize - slideBitmap.getHeight()) / 2;

        Bitmap squareBitmap
                = Bitmap.createBitmap(squareSideSize, squareSideSize, Bitmap.Config.ARGB_8888);

        Canvas squareCanvas = new Canvas(squareBitmap);

        squareCanvas.drawBitmap(slideBitmap, bitmapOffsetX, bitmapOffsetY, null);

        // The overlay is rendered at the same size on a transparent background and drawn at the
        // same offsets. If the overlay render fails, the whole thumbnail is null.
        if (slideshow.getOverlaySlide() != null) {
            Bitmap overlayBitmap = SlideRenderer.renderSlide(
                    context, slideshowDir, slideshow.getOverlaySlide(),
                    thumbnailWidthPx, aspectRatio, BackgroundMode.SHOW, ForegroundMode.SHOW,
                    StickerMode.SHOW, TitleMode.DO_NOT_SHOW,
                    Color.TRANSPARENT,
                    slideshow.getThemeColor()).getBitmap();

            if (overlayBitmap == null) {
                return null;
            }

            squareCanvas.drawBitmap(overlayBitmap, bitmapOffsetX, bitmapOffsetY, null);
        }

        return squareBitmap;
    }


    /**
     * Draws the title's style effect as a still preview on the given canvas. Slides without a
     * title are left untouched.
     */
    private static void drawTitle(Context context, Slide slide, Canvas canvas, int defaultTextColor) {
        SlideTitle title = slide.getTitle();
        if (title != null) {
            SlideEffect effect = TitleStyles.getInstance().getEffect(title.getStyleId());

            // make sure we always show the same animation of the title for the same
            // slide, regardless of the actual time the image is being viewed.
            long seed = (slide.getBackground() != null ? slide.getBackground().getPath().hashCode() : 0)
                    + slide.getDurationMs() * 13;
            // The seed changes only when the background path or the slide duration changes. A 3000
            // ms slide without a background always uses seed 39000.
            Random r = new Random(seed);
            effect.drawPreview(context, canvas, new EffectContext(title, defaultTextColor, r));
        }
    }

    /**
     * Returns a centre ratio that keeps the visible window inside the image; if the image is not
     * wider than the frame, it centres at 0.5.
     */
    private static float computeCenterRatio(float center0, float aspectRatio0, float aspectRatio1) {
        if (aspectRatio0 <= aspectRatio1) {
            return 0.5f;
        } else {
            // 1 - aspectRatio1/aspectRatio0 is the fraction of the image that
            // is not included in the screen, split this equally on each side
            float ratio = aspectRatio1 / aspectRatio0;
            float margin = (1 - ratio) / 2;
            // Example: image ratio 2.0 in a 1.0 frame gives a visible fraction of 0.5 and a margin
            // of 0.25, so a face centre at 0.9 is clamped to 0.75.
            return Interpolation.clamp(center0, 0.5f - margin, 0.5f + margin);
        }
    }

    /**
     * Steps run in a fixed order: the timeline comes from the transition's owner, then text clips
     * are removed if sound effects are off, effects are applied, and music and voice-over are
     * added. Audio lengths come from getTotalDurationMs, which looks up the slideshow's own
     * animation id rather than the transition argument.
     */
    static VideoTimeline createSlideVideo(Context context, Slideshow slideshow, float aspectRatio, String transition, String sessionId,
                                          EnumSet<Effect.EffectType> effects, boolean includeVoiceOver) {

        RenderContext renderContext = new RenderContext(context, slideshow, sessionId, aspectRatio);

        VideoTimeline videoTimeline = Transitions.findTransition(transition).getOwner().buildTimeline(renderContext);

        if (!slideshow.isPlaySoundEffects()) {
            videoTimeline.removeTextClips();
        }

        // EnumSet iterates in enum declaration order, so effects are applied in that order
        // regardless of how the set was built.
        for (Effect.EffectType effect : effects) {
            Effect.findEffect(effect.name()).applyEffect(videoTimeline, renderContext);
        }

        String soundId = slideshow.getSoundId();
        int totalDurationMillis = getTotalDurationMs(slideshow);
        // The mute sound id means no background music track is added.
        if (soundId != null && !soundId.equals("sound_mute.m4a")) {
            addBackgroundMusic(context, videoTimeline, soundId, totalDurationMillis);
        }

        if (includeVoiceOver) {
            addVoiceOver(context, sessionId, videoTimeline, totalDurationMillis,
                    slideshow.getVoiceOverFileName(), slideshow.getVoiceOverVolume());
        }

        return videoTimeline;
    }

    /**
     * Full export: the slideshow's animation and decorator, plus the OVERLAY and TRAILER effects
     * and the voice-over. valueOf throws IllegalArgumentException if the decorator id is not an
     * EffectType name.
     */
    static VideoTimeline createSlideshowVideo(Context context, Slideshow slideshow, String sessionId) {
        return createSlideVideo(context, slideshow,
                AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio(),
                slideshow.getAnimationId(), sessionId,
                EnumSet.of(Effect.EffectType.valueOf(slideshow.getDecoratorId()),
                        Effect.EffectType.OVERLAY,
                        Effect.EffectType.TRAILER), true);

    }

    static VideoTimeline createSingleSlideVideo(Context context, Slide slide, float aspectRatio, String sessionId) {
        // The slide is cloned so that forcing a cut entry does not change the caller's slide. The
        // temporary one-slide slideshow is muted and uses no effects or voice-over, so the
        // timeline carries no added audio.
        Slide innerSlide = slide.clone();
        innerSlide.setEntryTransitionId(CutTransition.INSTANCE.getName());
        Slideshow slideshow = Slideshow.createSlideshow();
        slideshow.addSlide(innerSlide);
        slideshow.setSoundId("sound_mute.m4a");

        return createSlideVideo(context, slideshow, aspectRatio,
                Transitions.TransitionType.CUT.name(), sessionId,
                EnumSet.noneOf(Effect.EffectType.class), false);
    }
    /**
     * @return the average slide duration in ms.
     */
    public static int getAverageSlideDuration(Slideshow slideshow) {
        // Integer division truncates: 10000 ms over 3 slides gives 3333. An empty slideshow makes
        // this throw ArithmeticException.
        return getTotalDurationMs(slideshow) / slideshow.size();
    }

    /**
     * Returns the bitmap unchanged when the image has no crop. Otherwise the output keeps the
     * source width and takes its height from the crop bounds' aspect; a 1000 px source with bounds
     * twice as wide as tall gives 1000x500.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Image image) {
        Crop crop = image.getCrop();
        if (crop == null) {
            return bitmap;
        }

        PathData crop_path = crop.getGeneralPath();
        int crop_w = bitmap.getWidth();  // use original width
        RectF bounds = crop_path.getBounds();
        int crop_h = (int)(crop_w / bounds.width() * bounds.height());
        // The 1 px floor keeps createBitmap from receiving a zero height when the crop shape is
        // very flat.
        int bitmap_w = Math.max(1, crop_w);
        int bitmap_h = Math.max(1, crop_h);

        Bitmap cropBitmap = Bitmap.createBitmap(
                bitmap_w,
                bitmap_h,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropBitmap);
        Path crop_abs_path = new Path();    // absolute crop path
        crop_path.addToPath(crop_abs_path);

        Matrix matrix = new Matrix();
        // The crop path is in units of the output width around the origin; scaling by the width
        // and shifting by half the size places it inside the new bitmap.
        matrix.postScale(bitmap_w, bitmap_w);
        matrix.postTranslate(0.5f * bitmap_w, 0.5f * bitmap_h);
        crop_abs_path.transform(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);

        // The path is filled in opaque black as a mask. With SRC_IN, the source bitmap then shows
        // only where the mask has alpha, and pixels outside the shape stay transparent.
        canvas.drawPath(crop_abs_path, paint);

        // The source is placed by the crop's own transform: its image-centre fraction goes to the
        // origin, it is scaled so that imageScale is relative to the output width, rotated, and
        // moved to the output's middle.
        float image_scale = bitmap_w * crop.getImageScale() / bitmap.getWidth();
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() * crop.getImageCenterX(),
                -bitmap.getHeight() * crop.getImageCenterY());
        matrix.postScale(image_scale, image_scale);
        matrix.postRotate(crop.getImageRotate());
        matrix.postTranslate(0.5f * bitmap_w, 0.5f * bitmap_h);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, matrix, paint);

        return cropBitmap;
    }

    /**
     * Returns the crop outline in slide pixels, placed like the drawn cropped bitmap. Mirroring
     * always negates x here, matching the crop case in applyMirroredScale.
     */
    public static Path createCropPath(Image image, float width, float height) {
        Path result = new Path();
        fillCropPath(image, width, height, result);
        return result;
    }

    public static void fillCropPath(Image image, float width, float height, Path result) {
        // The image must have a crop, or getCrop() yields null. The outline is added to result
        // without a reset, so a reused path must be emptied first.
        image.getCrop().getGeneralPath().addToPath(result);
        Matrix matrix = new Matrix();
        float scale = width * image.getWidthRatio();
        matrix.postScale(scale, scale);

        if (image.isMirrored()) {
            matrix.postScale(-1f, 1f);
        }

        matrix.postRotate(image.getRotate());
        matrix.postTranslate(
                width * image.getCenterXRatio(),
                height * image.getCenterYRatio());
        result.transform(matrix);
    }

    /**
     * Builds a new Image for a file: its slide width ratio, default duration, a face found by
     * detection (for non-video files only), and a centre that favours that face.
     */
    public static Image createImageFromFile(String imagePath, AspectRatio aspectRatio) {

        boolean isVideo = VideoThumbnails.isVideoPath(imagePath);
        float widthRatio = computeImageScale(imagePath, aspectRatio);

        int duration = VideoThumbnails.getDefaultDuration(imagePath);

        // find face / object of interest
        ImageAreaOfInterest2 faceRect = null;
        if (!isVideo) {
            faceRect = FaceDetector.detectProminentFace(imagePath);
        }

        PointF center = computeImageCenter(faceRect, imagePath, aspectRatio);

        // image type 3 is video, 0 is a plain image
        Image image =  new Image(isVideo ? 3 : 0,
                imagePath, null, center.x, center.y,
                widthRatio, false, duration, 0);
        image.setNaturalRotate(duration);

        // The face rectangle is stored only when detection found one.
        if (faceRect != null) {
            image.setProminentFace(faceRect);
        }

        return image;
    }

    public static int getBorderColorOrDefault(Image image) {
        // Images without a border colour are outlined in white.
        return image.hasBorderColor() ? image.getBorderColor() : Color.WHITE;
    }

    public static float getBorderWidth(Image image, float slideWidth) {
        float borderWidth = 0;
        // An explicit border ratio wins. Plain images (type 0) otherwise get 0.8% of the slide
        // width, 8 px on a 1000 px slide. Other types get no border unless a ratio is set.
        if (image.hasBorderWidthRatio()) {
            borderWidth = image.getBorderWidthRatio() * slideWidth;
        } else if (image.getType() == 0) {
            borderWidth = slideWidth * 0.008f;
        }

        return borderWidth;
    }

    /**
     * Returns a new rectangular outline for an uncropped image; see fillDefaultBorderPath.
     */
    public static Path createDefaultBorderPath(
            Image image, float slideWidth, float slideHeight, Bitmap bitmap) {
        Path result = new Path();
        fillDefaultBorderPath(image, slideWidth, slideHeight, bitmap, result);
        return result;
    }

    /**
     * Unlike fillCropPath, this resets the path first, so a path can be reused. No mirroring is
     * applied, since the rectangle is symmetric.
     */
    public static void fillDefaultBorderPath(
            Image image, float slideWidth, float slideHeight, Bitmap bitmap, Path result) {
        float htw = slideWidth * image.getWidthRatio() * 0.5f;
        // Half-width is half the drawn width, and half-height follows the bitmap's aspect: a 1000
        // px slide, ratio 0.4 and an 800x600 bitmap give 200 by 150.
        float hth = htw / bitmap.getWidth() * bitmap.getHeight();

        result.reset();
        result.moveTo(-htw, -hth);
        result.lineTo(htw, -hth);
        result.lineTo(htw, hth);
        result.lineTo(-htw, hth);
        result.close();

        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotate());
        matrix.postTranslate(
                slideWidth * image.getCenterXRatio(),
                slideHeight * image.getCenterYRatio());
        result.transform(matrix);
    }

    /**
     * Total length is decided by the owner of the slideshow's animation transition.
     */
    public static int getTotalDurationMs(Slideshow slideshow) {
        return Transitions.findTransition(slideshow.getAnimationId()).getOwner().getTotalDurationMs(slideshow);
    }

    private static String getSoundFilePath(Context context, Sound sound) {
        String filePath = AppStoragePaths.getSoundFileForItem(context, sound);

        // Sounds whose URI comes from resources are stored without an extension, so .m4a is
        // appended to their storage path; other sounds use the path unchanged.
        if (sound.getUri().isFromResources()) {
            return filePath + ".m4a";
        } else {
            return filePath;
        }
    }

    /**
     * Width ratio defaults to 1, filling the slide width. A video's ratio comes from
     * VideoThumbnails with no rotation; a still image's ratio and rotation come from ImageSizes.
     */
    public static float computeImageScale(String path, AspectRatio aspectRatio) {
        boolean isVideo = VideoThumbnails.isVideoPath(path);

        float imageRatio;
        int rotation;
        if (!isVideo) {
            imageRatio = ImageSizes.getAspectRatio(path);
            rotation = ImageSizes.getRotation(path);
        } else {
            imageRatio = VideoThumbnails.getAspectRatio(path);
            rotation = 0;
        }

        float widthRatio;
        // For a quarter-turn rotation, the ratio is inverted and the width ratio starts at the
        // stored ratio: a stored 1.333 becomes 0.75 with a width ratio of 1.333.
        if (rotation % 180 == 90f) {
            imageRatio = 1f / imageRatio;
            widthRatio = 1f / imageRatio;
        } else {
            widthRatio = 1;
        }

        float aspectRatioF = aspectRatio.getRatio();
        // The comparison holds exactly when the image ratio exceeds the slide ratio; the width
        // ratio then grows so that the height fills the slide. A 2.0 image on a square slide gets
        // 2.0, while a 0.75 portrait on a 16:9 slide stays at 1.
        if (1f / aspectRatioF > 1f / imageRatio) {
            widthRatio = imageRatio / aspectRatioF;
        }

        return widthRatio;
    }

    /**
     * Without a face the centre is (0.5, 0.5). With one, the face centre is treated as a fraction
     * of image size and clamped per axis by computeCenterRatio.
     */
    private static PointF computeImageCenter(
            ImageAreaOfInterest2 faceRect, String imagePath, AspectRatio aspectRatio) {

        float cx = 0.5f;
        float cy = 0.5f;
        if (faceRect != null) {
            // there is detected face, center the image around it
            Point imageSize = ImageSizes.getSize(imagePath);
            float imageRatio = (float) imageSize.x / (float) imageSize.y;
            RectF face = faceRect.toRectF();
            float faceCenterX = face.centerX();
            float faceCenterY = face.centerY();
            cx = computeCenterRatio(faceCenterX, imageRatio, aspectRatio.getRatio());
            // The vertical axis uses inverted ratios so the same clamp applies to height. A
            // 4000x3000 image on a 9:16 slide clamps x to about 0.21 to 0.79, while y stays at
            // 0.5.
            cy = computeCenterRatio(faceCenterY, (float) imageSize.y / (float) imageSize.x, 1 / aspectRatio.getRatio());
        }

        return new PointF(cx, cy);
    }
}
