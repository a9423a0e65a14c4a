/*
 * Supplies PlayerFactory with audio players: the single constant DEFAULT hands out a new
 * MediaAudioPlayer, which passes each AudioPlayer call on to one android.media.MediaPlayer that it
 * owns. Callers set a data source first, which also prepares the player, before they start, seek
 * or ask for the duration.
 */
package effects;

import android.content.Context;
import android.media.MediaPlayer;

import app.imaging.AudioPlayer;
import app.imaging.PlayerFactory;

import java.io.IOException;

/**
 * Audio player providers for PlayerFactory. DEFAULT plays files with android.media.MediaPlayer.
 */
public enum EffectType implements PlayerFactory.PlayerProvider {
  DEFAULT;

  @Override
  public AudioPlayer createPlayer(Context context) {
    // Each call builds a new player that has no source yet, and the context is not used.
    return new MediaAudioPlayer();
  }

  /**
   * A MediaPlayer that is prepared synchronously when its file is set. A finished seek is reported
   * to the info listener as "seek_complete".
   */
  static class MediaAudioPlayer implements AudioPlayer {
    /**
     * The wrapper creates this player and never replaces it, so once release() has run, this
     * instance cannot play again.
     */
    private final MediaPlayer player = new MediaPlayer();

    @Override
    public void setInfoListener(final InfoListener listener) {
      // A null listener clears both MediaPlayer callbacks, so an earlier listener stops getting
      // info and seek events.
      if (listener == null) {
        player.setOnInfoListener(null);
        player.setOnSeekCompleteListener(null);
        return;
      }
      player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
          // The numeric info code reaches the listener as its decimal string (what 3 gives "3"),
          // and extra is dropped. Returning false reports the info as not handled.
          listener.onInfo(MediaAudioPlayer.this, String.valueOf(what));
          return false;
        }
      });
      player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
          // Seek completion shares the info channel under a fixed non-numeric name, which lets a
          // listener tell it apart from the codes.
          listener.onInfo(MediaAudioPlayer.this, "seek_complete");
        }
      });
    }

    @Override
    public int getCurrentPosition() {
      return player.getCurrentPosition();
    }

    @Override
    public void setCompletionListener(final CompletionListener listener) {
      // Null clears the completion callback. Otherwise completion is reported with this wrapper as
      // the source, not the raw MediaPlayer.
      player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          listener.onCompletion(MediaAudioPlayer.this);
        }
      });
    }

    @Override
    public void setVolume(float left, float right) {
      player.setVolume(left, right);
    }

    @Override
    public boolean isPlaying() {
      return player.isPlaying();
    }

    @Override
    public void setDataSource(String path) throws IOException {
      player.setDataSource(path);
      // Preparing right away blocks until the file is ready, so seekTo, getDuration and start can
      // follow as soon as this returns. An unreadable file fails here.
      player.prepare();
    }

    @Override
    public long getDuration() {
      // MediaPlayer's int milliseconds widen to long.
      return player.getDuration();
    }

    @Override
    public void pause() {
      player.pause();
    }

    @Override
    public void release() {
      player.release();
    }

    @Override
    public void seekTo(int msec) {
      player.seekTo(msec);
    }

    @Override
    public void start() {
      player.start();
    }

    @Override
    public void stop() {
      player.stop();
    }
  }
}
