package com.ixneren.common.android;

import android.app.Activity;
import android.view.View;

/**
 * Interface for implementing lifecycle callbacks.
 */
public interface LifecycleHook {

  /**
   * Callback for attaching to an activity.
   */
  void attach(Activity activity);

  /**
   * Callback for binding a view.
   */
  void bind(View view);

  /**
   * Callback when pausing the activity.
   */
  void pause();

  /**
   * Callback when resuming the activity.
   */
  void resume();

}
