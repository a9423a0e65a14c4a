/*
 * Defines the playback contract used by the imaging code: loading a path, starting, pausing,
 * stopping, seeking, volume, position and duration queries, and releasing. Two nested callback
 * interfaces let an implementation report when playback finishes and send text info messages.
 */
package app.imaging;

import java.io.IOException;

public interface AudioPlayer {
  public interface CompletionListener {
    public void onCompletion(AudioPlayer mp);
  }
  
  public interface InfoListener {
    public void onInfo(AudioPlayer mp, String what);
  }
  
	public abstract void setInfoListener(InfoListener listener);
	public abstract int getCurrentPosition();
	public abstract void setCompletionListener(CompletionListener listener);
	public abstract void setVolume(float left, float right);
	public abstract boolean isPlaying();
	public abstract void setDataSource(String path) throws IOException;
	public abstract long getDuration();
	public abstract void pause();
	public abstract void release();
	public abstract void seekTo(int msec);
	public abstract void start();
	public abstract void stop();
}
