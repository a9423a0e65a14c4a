package com.ixneren.common.android;

import android.app.Activity;

/**
 * Base of overlays shown over an activity, such as OnboardingOverlay. Tells its listener when the
 * overlay finishes.
 */
public abstract class OverlayBase {

  /**
   * Told when the overlay is done; callEventually is false when the overlay was only hidden for
   * now and the caller need not go on.
   */
  public interface OnFinishedListener {
    void onOverlayFinished(boolean callEventually);
  }

  private final Activity activity;
  private OnFinishedListener listener;

  public OverlayBase(Activity activity) {
    this.activity = activity;
  }

  protected Activity getActivity() {
    return activity;
  }

  public void setOnFinishedListener(OnFinishedListener listener) {
    this.listener = listener;
  }

  protected void notifyFinished(boolean callEventually) {
    if (listener != null) {
      listener.onOverlayFinished(callEventually);
    }
  }

  protected abstract void hideOverlay(boolean onFinishCallEventually);

  public abstract boolean isShowing();

  public abstract void show();
}
