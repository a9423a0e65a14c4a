package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.video.AudioTrackObject.TrackType;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoSource;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.video.rendering.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioDataTest {
  // The video cache is a process-wide singleton, so every test gives it the same file.
  private static final File CACHE = new File(System.getProperty("java.io.tmpdir"), "media-core-video-info.cache");
  private final Context context = RuntimeEnvironment.getApplication();

  private static AudioEvent find(AudioData data, int time, AudioEvent.AudioEventType type, int trackId) {
    List<AudioEvent> events = data.getTimeline().get(time);
    if (events != null) {
      for (AudioEvent event : events) {
        if (event.getType() == type && event.getTrackId() == trackId) {
          return event;
        }
      }
    }
    return null;
  }

  @Test
  public void musicMakesRoomForVoiceOverAndVideoSoundAndFadesOut() throws Exception {
    String video = "/sdcard/DCIM/speech.mp4";
    TestVideos.describe(context, video, 640, 480, 0, 9000, true);
    CACHE.delete();
    VideoInfoCache.init(context, CACHE.getPath());

    VideoTimeline timeline = new VideoTimeline(1f);
    timeline.addBitmapClip(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 10000);
    timeline.setFadeOutMode(VideoTimeline.FadeOutMode.FADE_OUT_BACKGROUND_MUSIC);
    // The music is longer than the movie, which the cap ends at 10 s.
    timeline.addAnimatedText("/sdcard/music.m4a", 0, 0, 12000, 1f, TrackType.BACKGROUND_MUSIC);
    timeline.addAnimatedText("/sdcard/voice.m4a", 1000, 0, 500, 0.6f, TrackType.VOICE_OVER);
    timeline.setMaxDuration(10000);
    // A video clip playing its own sound at half volume from 2 s to 4 s.
    VideoSource clip = new VideoSource(video, 4 / 3f, 0, 0, null, 1f, 0.5f);
    timeline.addMovieClip(clip, 2000, 2000);

    AudioData audio = AudioData.fromMovieScript(timeline);
    int music = audio.getTracks().get(0).getId();
    int videoTrack = Math.abs(clip.hashCode());

    // Background music leaves room for the loudest voice-over: 1.05 - 0.6.
    assertEquals(0.45f, find(audio, 0, AudioEvent.AudioEventType.START_PLAYING, music).getValue(), 1e-6f);
    // While the video's own sound plays, the music drops by the video's volume, then comes back.
    assertEquals(0.5f, find(audio, 2000, AudioEvent.AudioEventType.START_PLAYING, videoTrack).getValue(), 1e-6f);
    assertEquals(0.225f, find(audio, 2000, AudioEvent.AudioEventType.CHANGE_VOLUME, music).getValue(), 1e-6f);
    assertEquals(0.45f, find(audio, 4000, AudioEvent.AudioEventType.CHANGE_VOLUME, music).getValue(), 1e-6f);
    // The music stops with the movie and fades over its last 3 s.
    assertEquals(Integer.valueOf(10000), audio.findStopTime(music));
    assertEquals(3000f, audio.findFadeOut(music).getValue(), 0);
    assertEquals(7000, audio.findFadeOut(music).getTime());

    // The last item moves out with its events.
    AudioData last = audio.takeLast(1);
    assertEquals(videoTrack, last.getTracks().get(0).getId());
    assertNull(find(audio, 2000, AudioEvent.AudioEventType.START_PLAYING, videoTrack));
    assertEquals(2, audio.getItemCount());
  }

  @Test
  public void shortMoviesDoNotFadeOut() {
    VideoTimeline timeline = new VideoTimeline(1f);
    timeline.addBitmapClip(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 6000);
    timeline.setFadeOutMode(VideoTimeline.FadeOutMode.FADE_OUT_BACKGROUND_MUSIC);
    timeline.addAnimatedText("/sdcard/music.m4a", 0, 0, 6000, 1f, TrackType.BACKGROUND_MUSIC);
    AudioData audio = AudioData.fromMovieScript(timeline);
    assertNull(audio.findFadeOut(audio.getTracks().get(0).getId()));
  }
}
