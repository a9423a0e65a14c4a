/*
 * Tests the muxer on real media made by ffmpeg through TestVideos, so ffmpeg and ffprobe must be
 * installable and on the path. The job helper builds a three-second timeline with a music entry
 * and a voice-over entry and a MuxRequest from the already rendered silent video to the output
 * path. The first test expects one video and one audio stream lasting three seconds, although the
 * music file lasts five. The second test points the voice-over at a file that does not exist and
 * expects a MissingFileException naming it, with no output written.
 */
package com.ixneren.video.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.video.AudioTrackObject.TrackType;
import com.ixneren.common.android.video.VideoTimeline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FfmpegVideoAudioMuxerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A 3 s slideshow with the given music (cut to its length, as the slideshow adds it) and
   * voice-over, already rendered without sound to video.
   */
  private MuxRequest job(File video, String music, String voice, File output) {
    VideoTimeline timeline = new VideoTimeline(1f);
    // The 4 by 4 bitmap only sets the timeline's length, since the video to mux is already
    // rendered.
    timeline.addBitmapClip(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 3000);
    // The music entry covers the whole 3000 ms, so a longer music file has to be cut to it.
    timeline.addAnimatedText(music, 0, 0, 3000, 1f, TrackType.BACKGROUND_MUSIC);
    timeline.addAnimatedText(voice, 1000, 0, 1000, 0.6f, TrackType.VOICE_OVER);
    return new MuxRequest("doc-1", timeline, VideoProfile.V640x640_2Mbps, video.getPath(), output.getPath());
  }

  @Test
  public void musicAndVoiceOverAreMixedIntoTheVideoCutToItsLength() throws Exception {
    File video = TestVideos.video(tmp.newFile("render.mp4"), 320, 320, 3000, false);
    File music = TestVideos.sound(tmp.newFile("music.m4a"), 440, 5000);
    File voice = TestVideos.sound(tmp.newFile("voice.m4a"), 660, 1000);
    File output = new File(tmp.getRoot(), "slideshow.mp4");
    MuxRequest job = job(video, music.getPath(), voice.getPath(), output);
    // A timeline that holds audio entries is expected to need muxing.
    assertTrue(job.getSettings().needsMuxing());

    job.getMuxer().muxRequest(context, job);

    assertEquals(Arrays.asList("video", "audio"), TestVideos.streams(output));
    // The music lasts 5 s, so a 3.0 s result within 0.1 s shows that the audio was cut to the
    // video's length.
    assertEquals(3.0, TestVideos.durationSeconds(output), 0.1);
  }

  @Test
  public void aMissingVoiceOverFileIsReportedAsMissing() throws Exception {
    File video = TestVideos.video(tmp.newFile("render.mp4"), 320, 320, 3000, false);
    File music = TestVideos.sound(tmp.newFile("music.m4a"), 440, 5000);
    File output = new File(tmp.getRoot(), "slideshow.mp4");
    // A path inside the temporary folder that is never created.
    String voice = new File(tmp.getRoot(), "deleted.m4a").getPath();
    MuxRequest job = job(video, music.getPath(), voice, output);
    try {
      job.getMuxer().muxRequest(context, job);
      fail();
    } catch (MissingFileException e) {
      // The message ends with the missing path, which names the file at fault.
      assertTrue(e.getMessage().endsWith(voice));
    }
    // Failing on the missing input leaves no output file behind.
    assertFalse(output.exists());
  }
}
