package com.ixneren.video.rendering;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Videos and sounds made with Debian's ffmpeg, and what ffprobe reads from them.
 */
public final class TestVideos {
  private TestVideos() {
  }

  static String run(String... command) throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException(Arrays.toString(command) + " failed:\n" + output);
    }
    return output.trim();
  }

  /** A test picture of the given size and length, with a tone when withSound. */
  public static File video(File file, int width, int height, int ms, boolean withSound) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
        "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + ms / 1000.0));
    if (withSound) {
      cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=330:duration=" + ms / 1000.0, "-c:a", "aac"));
    }
    cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-pix_fmt", "yuv420p", file.getPath()));
    run(cmd.toArray(new String[0]));
    return file;
  }

  /** A tone of the given pitch and length. */
  public static File sound(File file, int hz, int ms) throws Exception {
    run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi",
        "-i", "sine=frequency=" + hz + ":duration=" + ms / 1000.0, "-c:a", "aac", file.getPath());
    return file;
  }

  /** The codec types of the file's streams, in order, e.g. [video, audio]. */
  public static List<String> streams(File file) throws Exception {
    return Arrays.asList(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
        "-of", "csv=p=0", file.getPath()).split("\\s+"));
  }

  public static double durationSeconds(File file) throws Exception {
    return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
        "-of", "csv=p=0", file.getPath()));
  }

  /**
   * Tells the media framework (Robolectric's retriever and player) what ffprobe reads from the
   * file: size, rotation, length and whether it has sound.
   */
  public static void describe(Context context, File file) throws Exception {
    String[] video = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
        "-of", "csv=p=0", file.getPath()).split(",");
    long ms = Math.round(durationSeconds(file) * 1000);
    describe(context, file.getPath(), Integer.parseInt(video[0]), Integer.parseInt(video[1]), 0, ms,
        streams(file).contains("audio"));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
  }

  /** Tells Robolectric's retriever a video's size, rotation, length and whether it has sound. */
  public static void describe(Context context, String path, int width, int height, int rotation, long ms,
      boolean audio) {
    DataSource source = DataSource.toDataSource(context, Uri.parse(path));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    if (audio) {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }
  }
}
