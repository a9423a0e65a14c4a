/*
 * Drives TimelinePlayer against Robolectric's shadow MediaPlayer and SoundPool on a 10 s timeline
 * whose background music fades out over its last 3 s, so the fade starts at 7000 ms. A create
 * listener collects the shadow of each MediaPlayer created, so the first one belongs to the music.
 * The private SoundPool is reached by reflection. Since the player runs on real time, waitFor
 * sleeps in steps while idling the main looper, so that work posted to it runs. The player is
 * released after each test.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.ixneren.common.android.video.AudioTrackObject;
import com.ixneren.common.android.video.VideoTimeline;

import effects.EffectType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelinePlayerTest {
  /**
   * Plain path keys: the music path only has to match the media info registered for it, and the
   * effect path is what SoundPool's shadow records.
   */
  private static final String MUSIC = "/sdcard/music.m4a";
  private static final String BOOM = "/sdcard/boom.ogg";

  /**
   * Filled by the create listener in the order the players are created.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private TimelinePlayer player;

  @After
  public void release() {
    if (player != null) {
      player.release();
    }
  }

  /**
   * getDeclaredField looks only at the object's own class, so this throws if the field is renamed
   * or sits in a superclass.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Waits in real time (the player's clock) while running the main thread's posts. */
  private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    // At most 150 rounds of 20 ms, about 3 s; on timeout it returns false, so the assertion fails
    // instead of hanging.
    for (int i = 0; i < 150; i++) {
      // The looper is idled before each check so that callbacks the player posted have run.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  /** A 10 s movie with background music that fades out over its last 3 s; its players are kept. */
  private VideoTimeline movieWithFadingMusic() {
    PlayerFactory.setFactory(EffectType.DEFAULT);
    // Gives the music path a 10000 ms duration so the shadow player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(10000, 0));
    // Registered before the timeline is loaded, so the music player's shadow is caught when it is
    // created.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));

    VideoTimeline timeline = new VideoTimeline(1f);
    timeline.addBitmapClip(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 10000);
    timeline.setFadeOutMode(VideoTimeline.FadeOutMode.FADE_OUT_BACKGROUND_MUSIC);
    timeline.addAnimatedText(MUSIC, 0, 0, 10000, 1f, AudioTrackObject.TrackType.BACKGROUND_MUSIC);
    return timeline;
  }

  @Test
  public void playsEffectsAtTheirTimesAndFadesTheMusicOut() throws Exception {
    // The movie with fading music, and an effect at 7.1 s.
    VideoTimeline timeline = movieWithFadingMusic();
    // Sound effect at 7100 ms with volume 0.8.
    timeline.addText("boom", 7100, 100, BOOM, 0.8f);

    player = new TimelinePlayer(RuntimeEnvironment.getApplication());
    player.load(timeline);
    // 6950 ms is 150 ms before the effect and 50 ms before the fade, so at the start nothing has
    // sounded yet and the volume is still full.
    player.seekTo(6950);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, players.size());
    ShadowMediaPlayer music = players.get(0);
    // The seek reaches the music player before playback starts.
    assertEquals(6950, music.getCurrentPositionRaw());

    player.start();
    // soundEffectPlayer and soundPool are private fields, read by name.
    ShadowSoundPool effects = shadowOf((SoundPool) field(field(player, "soundEffectPlayer"), "soundPool"));
    assertTrue(music.isReallyPlaying());
    assertEquals(1f, music.getLeftVolume(), 0.001f);
    assertFalse(effects.wasPathPlayed(BOOM));

    // The effect sounds 150 ms later at its volume split over both sides; the fade starts at 7 s.
    assertTrue(waitFor(() -> effects.wasPathPlayed(BOOM)));
    // Volume 0.8 split over two sides gives 0.4 on the left.
    assertEquals(0.4f, effects.getPathPlaybacks(BOOM).get(0).leftVolume, 0.001f);
    // Below 0.8 shows the fade has begun, and above 0 shows it hasn't finished.
    assertTrue(waitFor(() -> music.getLeftVolume() < 0.8f));
    assertTrue(music.getLeftVolume() > 0f);

    player.stop();
    assertFalse(player.isPlaying());
  }

  @Test
  public void musicResumedInsideItsFadeOutFadesOverTheTimeLeft() throws Exception {
    player = new TimelinePlayer(RuntimeEnvironment.getApplication());
    player.load(movieWithFadingMusic());
    // Starts 10 ms before the fade, so the first wait ends early in it.
    player.seekTo(6990);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowMediaPlayer music = players.get(0);
    player.start();
    assertTrue(waitFor(() -> music.getLeftVolume() < 1f));

    // Paused in the fade, moved to its middle and played again: the half volume left fades over
    // the remaining 1.5 s, not in half that time.
    player.pause();
    player.seekTo(8500);
    shadowOf(Looper.getMainLooper()).idle();
    // Taken just before start, so the elapsed time covers only the resumed playback.
    long resumed = System.currentTimeMillis();
    player.start();
    assertTrue(music.isReallyPlaying());
    // The music player stops once its fade is over.
    assertTrue(waitFor(() -> !music.isReallyPlaying()));
    // 1200 ms keeps 300 ms of slack below the 1500 ms expected and stays well above the 750 ms a
    // halved fade would take.
    assertTrue(System.currentTimeMillis() - resumed >= 1200);
  }
}
