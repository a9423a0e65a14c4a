/*
 * Plays a timeline of audio tracks and effects built from a VideoTimeline. load builds the
 * AudioData and a SoundEffectPlayer, and seekTo prepares a FadeOutPlayer for each
 * prepared-or-preparable audible track and seeks it. start schedules every later start, stop,
 * volume, fade and effect event on a four-thread executor, each at its offset from the current
 * timecode. Scheduled tasks run on executor threads, look players up in a shared concurrent map,
 * and pass most player calls to the main thread. pause, stop and release clear pending tasks
 * before acting on the players.
 */
package app.imaging;

import android.content.Context;

import app.util.Stopwatch;

import audio.AudioData;
import audio.AudioEvent;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.AudioTrackObject;
import com.ixneren.common.android.video.VideoTimeline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays audio tracks as specified by the AudioData object.
 */
public class TimelinePlayer {

  /**
   * Four worker threads run the delayed tasks; release shuts this executor down, and load makes a
   * new one when that has happened.
   */
  private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);

  private AudioData timeline;

  /**
   * Track id to prepared player. Executor threads read it while main-thread tasks add and remove
   * entries, hence the ConcurrentHashMap that load creates. It is null before load and after
   * release.
   */
  private Map<Integer, FadeOutPlayer> players;

  /**
   * Position in milliseconds that delays are measured from; only setTimecode changes it.
   */
  private int currentTimecode;

  private SoundEffectPlayer soundEffectPlayer;

  private boolean playing = false;

  private TimelineListener listener;

  private final Context context;

  static String TAG = TimelinePlayer.class.getSimpleName();

  public interface TimelineListener {
    void onTimecodeChanged();
  }

  public TimelinePlayer(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Clear any and all scheduled tasks that have not started yet; tasks already running are not interrupted.
   */
  private void clearQueue() {
    BlockingQueue<Runnable> queue = executor.getQueue();
    queue.clear();
  }

  private void releaseAllPlayers() {
    if (players != null) {
      Iterator<FadeOutPlayer> iter = players.values().iterator();
      while (iter.hasNext()) {
        FadeOutPlayer player = iter.next();
        // Each player is released before iter.remove drops it, so no released player stays in the
        // map.
        releasePlayer(player);
        iter.remove();
      }
    }
  }

  final void unloadPlayer(int trackId) {
    // remove returns null for an unknown track, and releasePlayer ignores null, so unloading an
    // unknown track does nothing.
    FadeOutPlayer player = players.remove(trackId);
    releasePlayer(player);
  }

  private void scheduleTimer(final int timecode, final Runnable runnable) {
    List<Runnable> list = new ArrayList<>(1);
    list.add(runnable);

    scheduleTasks(timecode, list);
  }

  private void scheduleTasks(final int timecode, final List tasks) {
    if (tasks.isEmpty()) {
      return;
    }

    // Example: an event at 3500 with currentTimecode 1000 runs after 2500 ms.
    int delay = timecode - currentTimecode;

    // Wall-clock time the tasks are due, used below to detect a late prepare task.
    long deadline = System.currentTimeMillis() + delay;
    if (delay > 0) {

      Runnable timerTask = new Runnable() {

        @Override
        public void run() {
          long now = System.currentTimeMillis();
          long lateDeadline = deadline + 300L;
          // A lone PrepareTask running more than 300 ms past its deadline is dropped, e.g. one
          // that fires 400 ms late. Any other task list runs no matter how late.
          if (tasks.size() == 1 && tasks.get(0) instanceof PrepareTask && now > lateDeadline) {
            // a single prepare task that fires too late is skipped
            return;
          }

          for (Runnable runnable : (List<Runnable>) tasks) {
            runnable.run();
          }
        }
      };

      executor.schedule(timerTask, delay, TimeUnit.MILLISECONDS);
    }  else {
      String debugMessage = "current timecode: " + currentTimecode + " change timecode: " + timecode  + " delay: " + delay +
          " number of tasks: " + tasks.size();

      ReporterHolder.getReporter().logMessage("timer delay negative " + debugMessage);
      Logger2.log(TAG, "NOT PLAYING negative " + debugMessage + " not playing.");
    }
  }

  final FadeOutPlayer getPlayerFor(AudioEvent event) {
    int trackId = event.getTrackId();
    FadeOutPlayer player = players.get(trackId);
    return player;
  }

  private static class PlayingTrack {
    int trackId;
    float volume;

    PlayingTrack(int trackId, float volume) {
      super();
      this.trackId = trackId;
      this.volume = volume;
    }

    @Override
    public String toString() {
      return "PlayingTrackInfo{" +
          "trackId=" + trackId +
          ", volume=" + volume +
          '}';
    }
  }

  /**
   * Returns which tracks are playing at given timecode, based on the start, stop and volume changes
   * up to and including the given timecode.
   *
   * This gives a list of all tracks that might need to be prepared for the current timecode.
   */
  private List getPlayingTracksAt(int timecode) {
    // Replayed from the timeline's first key, so the result reflects every start, stop and volume
    // change up to the timecode.
    Map<Integer, PlayingTrack> trackIdsPlaying = new HashMap<Integer, PlayingTrack>();

    for (Map.Entry<Integer, List<AudioEvent>> entry : timeline.getTimeline().entrySet()) {
      final int changeTimecode = entry.getKey();
      // Breaking at the first later key relies on the timeline map iterating in ascending timecode
      // order.
      if (changeTimecode > timecode) {
        break;
      }

      List events = entry.getValue();
      for (AudioEvent event: (List<AudioEvent>) events) {
        switch (event.getType()) {
          case CHANGE_VOLUME:
            trackIdsPlaying.get(event.getTrackId()).volume = event.getValue();
            break;
          case START_PLAYING:
            // A restart replaces the entry, so its start volume overrides earlier volume changes.
            trackIdsPlaying.put(event.getTrackId(), new PlayingTrack(event.getTrackId(), event.getValue()));
            break;
          case STOP_PLAYING:
            trackIdsPlaying.remove(event.getTrackId());
            break;
        }
      }
    }

    return new ArrayList(trackIdsPlaying.values());
  }

  private void preparePlayers(int timecode) {
    List playingTracks = getPlayingTracksAt(timecode);
    for (PlayingTrack playingTrack: (List<PlayingTrack>) playingTracks) {

      FadeOutPlayer player = players.get(playingTrack.trackId);
      AudioTrackObject audioTrack = timeline.getTrack(playingTrack.trackId);

      // A track that already has a player keeps it and its position; seekTo repositions it
      // afterwards.
      if (player != null) {
        // already prepared
        continue;
      }

      // Tracks missing from the timeline's track list get no player.
      if (audioTrack != null) {
        AudioPlayer newPlayer = null;
        try {
          Stopwatch sw = Stopwatch.start("prepare");

          newPlayer = PlayerFactory.getPlayer(context);
          FadeOutPlayer fadeOutPlayer = new FadeOutPlayer(newPlayer);
          fadeOutPlayer.setDataSource(audioTrack.getFilePath());
          // The player is positioned at the file time that matches the timecode, ready to play
          // from there.
          fadeOutPlayer.seekTo(audioTrack.toFileTime(timecode));

          sw.stop();

          // Added only after setDataSource and seekTo succeeded, so the map never holds a player
          // that failed setup.
          players.put(audioTrack.getId(), fadeOutPlayer);
        } catch (IOException e) {
          newPlayer.release();

          MessageLogger reporter = ReporterHolder.getReporter();
          reporter.logMessage("error preparing track: " + audioTrack.getId() + " path: " +
              audioTrack.getFilePath());
          reporter.logException(e);
        }
      }

    }
  }

  private void prepareUpcoming(int timecode) {
    for (Map.Entry<Integer, List<AudioEvent>> entry : timeline.getTimeline().entrySet()) {
      int changeTimecode = entry.getKey();
      List events = entry.getValue();
      for (AudioEvent event: (List<AudioEvent>) events) {
        // Example: at timecode 1000, a track starting at 1200 is prepared now. One starting at
        // 1600 is left to the PrepareTask that start schedules for 1100.
        if (changeTimecode > timecode && event.getType() == AudioEvent.AudioEventType.START_PLAYING &&
            (changeTimecode - 500) <= timecode) {
          // not enough time left to schedule a prepare task for it
          preparePlayers(changeTimecode);
        }
      }
    }
  }

  private void setTimecode(int timecode) {
    this.currentTimecode = timecode;
    if (listener != null) {
      listener.onTimecodeChanged();
    }
  }

  private void releasePlayer(FadeOutPlayer newPlayer) {
    if (newPlayer != null) {
      newPlayer.release();
    }
  }

  private void releaseResources() {
    BlockingQueue<Runnable> queue = executor.getQueue();
    boolean isEmpty = queue.isEmpty();

    // Skips the cleanup when nothing is loaded.
    if (players != null || timeline != null) {
      clearQueue();

      releaseAllPlayers();
      // With players and timeline null, start returns early and pending PrepareTasks do nothing
      // until load runs again.
      players = null;
      timeline = null;
      if (soundEffectPlayer != null) {
        soundEffectPlayer.release();
      }
    }
  }

  private void scheduleChanges() {
    for (Map.Entry<Integer, List<AudioEvent>> entry : timeline.getTimeline().entrySet()) {
      final int timecode = entry.getKey();
      final List<AudioEvent> value = entry.getValue();

      // All events sharing a timecode go into one list that a single timer runs in order.
      List tasks = new ArrayList(value.size());

      for (final AudioEvent event: value) {
        if (currentTimecode >= timecode) {
          // changes that are already in the past are not scheduled
          continue;
        }

        switch(event.getType()) {
          case CHANGE_VOLUME:
            tasks.add(new Runnable() {

              @Override
              public void run() {
                final float volume = event.getValue();

                final FadeOutPlayer player = getPlayerFor(event);
                if (player == null) {
                  Logger2.logInfo(TAG, "Player not prepared for track: "  + event.getTrackId() + ", not changing volume.");
                } else {
                  AppInfo.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                      player.setVolume(volume, volume);
                    }
                  });
                }
              }
            });
            break;
          case FADE_OUT:
            tasks.add(new Runnable() {

              @Override
              public void run() {
                final FadeOutPlayer player = getPlayerFor(event);
                if (player == null) {
                  Logger2.logInfo(TAG, "Player not prepared for track: "  + event.getTrackId() + ", not fading out.");
                } else {

                  // The fade starts at the file position that plays at this timecode.
                  int fadeStart =
                      timeline.getTrack(event.getTrackId()).toFileTime(timecode);

                  // Unlike the volume and start tasks, this calls the player directly on the
                  // executor thread, passing the event value truncated to an int.
                  player.setFadeOut(fadeStart, (int) event.getValue());
                }

              }
            });
            break;
          case STOP_PLAYING:

            // Stopping goes through StopTrackTask, which unloads the player on the main thread.
            tasks.add(new StopTrackTask(TimelinePlayer.this, timecode, event));

            break;
          case START_PLAYING:

            tasks.add(new Runnable() {

              @Override
              public void run() {
                final float volume = event.getValue();

                final FadeOutPlayer player = getPlayerFor(event);
                if (player == null) {
                  Logger2.logInfo(TAG, "Player not prepared for track: " + event.getTrackId() + ", not playing.");
                } else {
                  AppInfo.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                      player.setVolume(volume, volume);
                      player.start();

                    }
                  });
                }
              }
            });
            // Each start also gets a PrepareTask 500 ms earlier, so the player exists when the
            // start task looks it up. For example, a start at 3000 with currentTimecode 1000 is
            // prepared at 2500.
            Runnable prepareRunnable = new PrepareTask(timecode, event.getTrackId());
            final int prepareTimecode = timecode - 500;
            // When the start is within 500 ms of now, no timer is set; prepareUpcoming in seekTo
            // covers such tracks.
            if (prepareTimecode > currentTimecode) {
              scheduleTimer(prepareTimecode, prepareRunnable);
            } else {
              Logger2.logInfo(TAG, "not scheduling a prepare-timer for " + timecode + " : " + event +
                  " as it has negative timecode of: " + prepareTimecode);
            }
            break;
          case PLAY_EFFECT:
            tasks.add(new Runnable() {

              @Override
              public void run() {
                int effectId = event.getTrackId();
                float volume = event.getValue();

                // Effects play straight from the executor thread through the SoundPool.
                soundEffectPlayer.play(effectId, volume);
              }
            });
            break;
        }

      }
      // An empty list, which a timecode already passed produces, schedules nothing.
      scheduleTasks(timecode, tasks);
    }
  }



  public boolean isPlaying() {
    return playing;
  }

  public void pause() {
    if (!playing) return;

    // Pending tasks are dropped but players stay prepared; start later reschedules from
    // currentTimecode.
    clearQueue();

    playing = false;
    if (players != null) {
      for (FadeOutPlayer player : players.values()) {
        if (player != null && player.isPlaying()) {
          player.pause();
        }
      }
    }

  }

  /**
   * Frees all players and the sound pool and shuts the executor down; a later load creates a new
   * executor.
   */
  public void release() {
    BlockingQueue<Runnable> queue = executor.getQueue();
    boolean isEmpty = queue.isEmpty();

    releaseResources();
    executor.shutdown();
  }

  public void seekTo(int timecode) {
    if (timeline == null || timeline.isEmpty()) {
      setTimecode(timecode);
      return;
    }

    // Upcoming starts and currently audible tracks get players first, so the loops below can find
    // them.
    prepareUpcoming(timecode);

    preparePlayers(timecode);

    soundEffectPlayer.load();

    List<PlayingTrack> playingTracks = getPlayingTracksAt(timecode);
    // Players that must report before the new timecode is published; the listeners below share
    // this set.
    final Set<FadeOutPlayer> pendingPlayers = new HashSet<FadeOutPlayer>();

    for (PlayingTrack playingTrack : playingTracks) {
      AudioTrackObject audioTrack = timeline.getTrack(playingTrack.trackId);
      final int fileTime = audioTrack.toFileTime(timecode);
      final FadeOutPlayer player = players.get(playingTrack.trackId);
      if (player == null) {
        Logger2.logInfo(TAG, "can't seek track : " + audioTrack.getId() + " to: " + fileTime + " media player not prepared.");
        continue;
      }
      pendingPlayers.add(player);

      player.setCompletionListener(new AudioPlayer.CompletionListener() {

        @Override
        public void onCompletion(AudioPlayer mp) {
          // Each listener clears itself first, so one player is counted only once.
          mp.setCompletionListener(null);

          if (pendingPlayers.size() > 0) {
            pendingPlayers.remove(mp);

            if (pendingPlayers.size() == 0) {
              // The last player to report publishes the timecode, which notifies the listener.
              setTimecode(timecode);
            }
          }
        }
      });

      player.setInfoListener(new AudioPlayer.InfoListener() {

        @Override
        public void onInfo(final AudioPlayer mediaPlayer, String what) {
          mediaPlayer.setInfoListener(null);


          if(pendingPlayers.size() > 0) {
            pendingPlayers.remove(mediaPlayer);

            if (pendingPlayers.size() == 0) {
              setTimecode(timecode);
            }
          }
        }
      });
    }

    // With no prepared player nothing would report, so the timecode is set at once.
    if (pendingPlayers.isEmpty()) {
      setTimecode(timecode);
    }

    // Seeks start only after every listener is installed, so any callback a seek triggers finds
    // them in place.
    for (PlayingTrack playingTrack : playingTracks) {
      AudioTrackObject audioTrack = timeline.getTrack(playingTrack.trackId);
      final int fileTime = audioTrack.toFileTime(timecode);
      FadeOutPlayer player = players.get(playingTrack.trackId);
      if (player != null) {
        player.seekTo(fileTime);
      }
    }

  }

  public void setListener(TimelineListener timelineListener) {
    this.listener = timelineListener;
  }

  public void load(VideoTimeline movieScript) {
    isPlaying();

    // A prior release shut the executor down, and scheduling needs a running one.
    if (executor.isShutdown()) {
      executor = new ScheduledThreadPoolExecutor(4);
    }
    releaseResources();
    soundEffectPlayer = null;

    players = new ConcurrentHashMap<Integer, FadeOutPlayer>();

    if (movieScript != null) {
      timeline = AudioData.fromMovieScript(movieScript);
      soundEffectPlayer = new SoundEffectPlayer(timeline.getEffects(), 1);
    } else {

      // With no script, release clears players and shuts the executor, and an empty AudioData
      // remains. start then returns early because players is null.
      release();
      timeline = new AudioData();
    }
  }

  public void start() {
    if (timeline == null || players == null) {
      return;
    }

    playing = true;

    scheduleChanges();

    // Tracks already audible at the current position are started here, since scheduleChanges skips
    // events at or before it.
    List<PlayingTrack> playingTracks = getPlayingTracksAt(currentTimecode);
    for (PlayingTrack playingTrack: playingTracks) {
      final FadeOutPlayer player = players.get(playingTrack.trackId);
      if (player != null) {
        float volume = playingTrack.volume;
        player.setVolume(volume, volume);
        player.start();
      }

    }

    // play effects, if any
    List<AudioEvent> events = (List<AudioEvent>) timeline.getTimeline().get(currentTimecode);
    // Effects exactly at the current position are also skipped by scheduleChanges, so they are
    // played here.
    if (events != null) {
      for (AudioEvent event: events) {
        if (event.getType() == AudioEvent.AudioEventType.PLAY_EFFECT) {
          soundEffectPlayer.play(event.getTrackId(), event.getValue());
        }
      }
    }
  }

  public void stop() {
    playing = false;

    clearQueue();

    if (players != null) {
      for (FadeOutPlayer player: players.values()) {
        if (player.isPlaying()) {
          player.stop();
        }
      }
    }

    // Unlike pause, stop releases every player, so a later start finds none until seekTo prepares
    // them again.
    releaseAllPlayers();
  }

  /**
   * Runs on an executor thread and hands the actual preparation to the main thread.
   */
  private class PrepareTask implements Runnable {
    private final int timecode;
    private int trackId;

    PrepareTask(int timecode, int trackId) {
      this.timecode = timecode;
      this.trackId = trackId;
    }

    @Override
    public void run() {
      // nothing to prepare once playing has finished
      if (players != null) {
        AppInfo.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // Checked again on the main thread because release may have nulled players after the
            // first check.
            if (players != null) {
              preparePlayers(timecode);
            }
          }
        });
      }
    }

  }
}
