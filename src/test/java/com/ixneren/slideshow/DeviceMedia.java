package com.ixneren.slideshow;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's media framework for RunApp, from Debian's ffprobe and ffmpeg: the metadata retriever
 * answers what ffprobe reads from the file and the frame that ffmpeg decodes at the time asked, the
 * media player plays for the file's length, and the microphone records a tone.
 */
final class DeviceMedia {
    private DeviceMedia() {
    }

    /** The program's standard output, or null when it fails. */
    private static byte[] run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            return process.waitFor() == 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** A path or URI as the app gives it: a media store item is its file. */
    private static File file(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    return new File(c.getString(0));
                }
            }
        }
        return new File(uri.getPath());
    }

    /** What ffprobe reads from the file, under the retriever's keys (none if it reads nothing). */
    static Map<Integer, String> probe(File file) {
        Map<Integer, String> metadata = new HashMap<>();
        byte[] out = run(List.of("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,width,height:stream_side_data=rotation", "-of", "default=nw=1", file.getPath()));
        for (String line : out == null ? new String[0] : new String(out).split("\n")) {
            String[] pair = line.trim().split("=", 2);
            switch (pair[0].equals("codec_type") ? line.trim() : pair[0]) {
                case "codec_type=video":
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    metadata.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                    break;
                case "codec_type=audio":
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                    break;
                case "width":
                    metadata.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, pair[1]);
                    break;
                case "height":
                    metadata.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, pair[1]);
                    break;
                case "rotation":
                    // ffprobe turns counterclockwise, the platform clockwise
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                            String.valueOf((360 - Integer.parseInt(pair[1]) % 360) % 360));
                    break;
                case "duration":
                    if (pair[1].matches("[\\d.]+")) {
                        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                String.valueOf(Math.round(Double.parseDouble(pair[1]) * 1000)));
                    }
                    break;
                default:
            }
        }
        return metadata;
    }

    /** The media player's answer for a source: its length, from ffprobe (none for what it can't read). */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String duration = probe(file(RuntimeEnvironment.getApplication(),
                Uri.parse(ReflectionHelpers.getField(source, "dataSource")))).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return duration == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0);
    }

    /** The metadata retriever: ffprobe's answers, and the frames that ffmpeg decodes. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private File file;
        private Map<Integer, String> metadata = Map.of();

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            file = new File(path);
            metadata = probe(file);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            super.setDataSource(context, uri);
            file = file(context, uri);
            metadata = probe(file);
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            return metadata.get(key);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return getScaledFrameAtTime(timeUs, option, 0, 0, null);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return getScaledFrameAtTime(timeUs, option, 0, 0, params);
        }

        @Implementation
        @Override
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            return getScaledFrameAtTime(timeUs, option, width, height, null);
        }

        /** The frame at the time (any frame for a negative time), fitted into width x height if given. */
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            byte[] png = run(List.of("ffmpeg", "-v", "error", "-ss", Math.max(0, timeUs) + "us", "-i", file.getPath(),
                    "-vf", width > 0 ? "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease" : "null",
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-"));
            return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }

    /**
     * The microphone: when the recorder stops, its output file holds a tone for the time recorded on
     * the app's clock, in the container that the app set (3GPP, or MPEG-4); Debian's ffmpeg has no
     * AMR encoder, so the sound is AAC at AMR's 8 kHz.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        protected void setOutputFile(File file) {
            setOutputFile(file.getPath());
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            run(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440",
                    "-t", (SystemClock.uptimeMillis() - startedAt) + "ms", "-ac", "1", "-ar", "8000", "-c:a", "aac",
                    "-f", getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4 ? "mp4" : "3gp", getOutputPath()));
        }
    }
}
