package app.imaging;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A player that wraps another player and applies a fade out effect.<br>
 * The fade out is scheduled when setFadeOut is called while playing, or when start is called.
 */
public class FadeOutPlayer implements AudioPlayer {
	private static final String TAG = "c";
	private AudioPlayer player;
	private float volume;
	/**
	 * fadeStart is a playback position in milliseconds.
	 */
	private int fadeStart = 0;//the time to start fadeout
	private int fadeDuration = 0;
	private Timer fadeTimer = null;
	private float leftVolume = 1;
	private float rightVolume = 1;
	
	FadeOutPlayer(AudioPlayer realPlayer) {
		player = realPlayer;
	}
	
	
	private synchronized void cancelFadeTimer() {
		if (fadeTimer != null) {
			fadeTimer.cancel();
			fadeTimer.purge();
			fadeTimer = null;
		}
	}
	
	
	/**
	 * Schedules a timer that lowers the logical volume (0-100) step by step.
	 * When the volume reaches 0, the player is paused.
	 */
	private void startFadeOut() {
		cancelFadeTimer();
		
		// No fade is scheduled when the duration is 0 or the start lies beyond the track.
		if ((fadeDuration == 0) || (fadeStart > player.getDuration())) return;
		
		int duration = fadeDuration;
		int timerDelay = (fadeStart - player.getCurrentPosition());
		volume = 100;
		// If the fade start has already passed, the remaining time is shortened and the fade
		// begins at a proportionally lower volume. With fadeDuration 4000, start 1000 and position
		// 2000: duration 3000, volume 75.
		if (timerDelay < 0) {
			duration += timerDelay;
			volume *= (duration / (float)fadeDuration);
			timerDelay = 0;
		}
		
		new StringBuilder().append("Setting Fadeout thread. Initial vol: ").append(volume).append(", delay: ").append(timerDelay).append(", duration: ").append(duration);
		// Applies the starting volume before the first tick.
		adjustVolume(0); //sets the player to the starting volume
		if (duration <= 0) return;
		
		// Fades under 10 s tick every 100 ms with a larger step. 3000 ms from full volume gives 30
		// ticks of about -3.33. Longer fades take 100 equal steps: 20000 ms ticks every 200 ms.
		int st = duration/100;
		if (st == 0) st = 1;
		
		int interval;
		float delta;
		if (st < 100) {
			interval = 100;
			delta = -volume/st; //decrease the volume by delta every iteration
		} else {
            interval = st;
            delta = -volume/100; //decrease the volume by a hundredth of the start every iteration
        }
		
		final float dlt = delta;
		TimerTask ttask = new TimerTask() {

			public void run() {
				adjustVolume(dlt);
				// Works as an exact test because adjustVolume clamps the volume to 0.
				if (volume == 0) {
					try {
						if ((player != null) && (player.isPlaying())) {
							player.pause();
						}
					} catch (IllegalStateException e) {
						Logger2.error(TAG, "Error: ", e);
					}
					
					// Cancelling from inside the task makes this run the last one for that timer.
					cancelFadeTimer();
				}
			}
		};
		synchronized (this) {
			// A daemon timer, so it never keeps the process alive.
			fadeTimer = new Timer(true);
			fadeTimer.schedule(ttask, timerDelay, interval);
		}
		
	}
	
	
	
	/**
	 * Changes the logical volume (0-100) by delta and applies it to the player,
	 * converted to a logarithmic volume factor.
	 */
	private void adjustVolume(float delta) {
		volume += delta;
		if (volume < 0) volume = 0;
		else if (volume > 100) volume = 100;
		
		// Volume 100 gives log(0), which is negative infinity, and the clamp turns that into 1.
		// Volume 90 gives 0.5, and 0 gives 0.
		float logValue = 1 - (float)Math.log(100 - volume)/(float)Math.log(100); //a logarithmic function
		if (logValue < 0) {
			logValue = 0;
		} else if (logValue > 1) {
			logValue = 1;
		}
		
		if (player != null) {
			try {
				// The fade factor scales the per-channel volumes last passed to setVolume.
				player.setVolume(this.leftVolume * logValue, this.rightVolume * logValue);
				new StringBuilder().append("Set volume factor to: ").append(logValue);
				new StringBuilder().append("Final L/R volume are: L=")
						.append(this.leftVolume * logValue).append(", R=")
						.append(this.rightVolume * logValue);
			} catch (IllegalStateException e) {
			    ReporterHolder.getReporter().log("Crashing on Volume=" + logValue);
				ReporterHolder.getReporter().logException(e);
			}
		}
	}
	
	public void setInfoListener(final InfoListener listener) {
	  if (player == null) return;
	  
    // Wrapped so listeners receive this wrapper rather than the inner player, with " (inner)"
    // appended to the message.
    player.setInfoListener(new InfoListener() {
      @Override
      public void onInfo(AudioPlayer player, String what) {
        listener.onInfo(FadeOutPlayer.this, what + " (inner)");
      }
    });
	}

	/**
	 * @return The current position in milliseconds, or -1 if there is no player
	 */
	public int getCurrentPosition() {
		
		if (player != null) {
			return player.getCurrentPosition();
		} else {
			return -1;
		}
	}

	public void setCompletionListener(final CompletionListener listener) {
		if (player == null) return;
		
		// A null listener is accepted and ignored on completion.
		AudioPlayer.CompletionListener internalListener = new AudioPlayer.CompletionListener() {
			@Override
			public void onCompletion(AudioPlayer p) {
				if (listener != null) {
					listener.onCompletion(FadeOutPlayer.this);
				}
			}
		};
		player.setCompletionListener(internalListener);
	}

	/**
	 * Note, during a fade the volume set on the player is the set volume multiplied by the fade factor.
	 */
	public void setVolume(float left, float right) {
		// Applies the raw values at once; the next fade tick reapplies the fade factor.
		this.leftVolume = left;
		this.rightVolume = right;
		player.setVolume(left, right);
	}

	/**
	 * @return true if media is playing, false otherwise
	 */
	public boolean isPlaying() {
		if (player != null) {
			try {
				return player.isPlaying();
			} catch (IllegalStateException e) {
			}
		}
		
		return false;
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	/**
	 * @return The duration in milliseconds, or 0 if there is no player
	 */
	public long getDuration() {
		if (player != null) {
			return player.getDuration();
		} else {
			return 0;
		}
	}
	
	/**
	 * Set the time stamps for the fadeout.
	 * If the player is playing, the fadeout is scheduled right away.
	 * @param startTimeMS the playback position at which the fadeout should start
	 * @param duration the duration in milliseconds in which the fadeout is distributed
	 */
	void setFadeOut(int startTimeMS, int duration) {
		fadeStart = startTimeMS;
		fadeDuration = duration;
		// When not playing, the values are only stored and take effect on the next start.
		if (isPlaying()) {
			startFadeOut();
		}
	}
	
	
	public void pause() {
		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				}
			}
		} catch (IllegalStateException e) {
			Logger2.warning(TAG, "Caught IllegalStateException: " + e.getLocalizedMessage());
		}
		
		cancelFadeTimer();
	}
	
	
	
	public void release() {
		if (player != null) {
			try {
				player.release();
			} catch (IllegalStateException e) {
				Logger2.error(TAG, "Error: ", e);
			}
			// After release every method that checks player does nothing.
			player = null;
		}
		
		cancelFadeTimer();
	}
	
	
	
	public void seekTo(int msec) {
		if (player != null) {
			player.seekTo(msec);
		}
	}
	
	

	public void start() {
		if (player != null) {
			try {
				player.start();
				
				// Without a fade, any pending fade is cancelled and full volume is restored.
				if (fadeDuration > 0) {
					startFadeOut();
				} else {
					cancelFadeTimer();
					volume = 100;
					adjustVolume(0); //apply full volume to the real player
				}
				
			} catch (IllegalStateException e) {
				Logger2.error(TAG, "error: ", e);
			}
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
		}
		cancelFadeTimer();
	}

}
