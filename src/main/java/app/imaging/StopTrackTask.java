/*
 * Runs on a timer thread when a track's stop time arrives. If that track still has a prepared
 * player, it hands the stop and unload to the main thread through UnloadTrackTask.
 */
package app.imaging;

import audio.AudioEvent;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;

class StopTrackTask implements Runnable {
  final TimelinePlayer timelinePlayer;
  final int timecode;
  final AudioEvent event;

  StopTrackTask(TimelinePlayer timelinePlayer, int timecode, AudioEvent event) {
    this.timelinePlayer = timelinePlayer;
    this.timecode = timecode;
    this.event = event;
  }

  @Override
  public void run() {
    FadeOutPlayer player = timelinePlayer.getPlayerFor(event);
    // No player means the track was never prepared or is already unloaded, so only a log line
    // results.
    if (player == null) {
      Logger2.logInfo(TimelinePlayer.TAG, "Player not prepared for track: "  + event.getTrackId() + ", not stopping.");
    } else {

      // stop and unload the player on the main thread
      AppInfo.runOnMainThread(new UnloadTrackTask(this, player));
    }
  }
}
