/*
 * On the main thread, stops the given player, then removes its track's entry from TimelinePlayer's
 * map and releases it.
 */
package app.imaging;

class UnloadTrackTask implements Runnable {
  final StopTrackTask stopTrackTask;
  final FadeOutPlayer player;

  UnloadTrackTask(StopTrackTask stopTrackTask, FadeOutPlayer player) {
    this.stopTrackTask = stopTrackTask;
    this.player = player;
  }

  @Override
  public void run() {
    player.stop();
    stopTrackTask.timelinePlayer.unloadPlayer(stopTrackTask.event.getTrackId());
  }
}
