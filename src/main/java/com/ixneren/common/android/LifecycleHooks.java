package com.ixneren.common.android;

import android.app.Activity;
import android.view.View;

/**
 * Provides a no-op implementation of the LifecycleHook interface.
 */
public abstract class LifecycleHooks {

  /**
   * One shared instance for all callers. Every method does nothing, so calls may come in any order
   * or not at all.
   */
  private static LifecycleHook hook = new LifecycleHook() {
    @Override
    public void bind(View v) {
      // No-op.
    }

    @Override
    public void attach(Activity activity) {
      // No-op.
    }

    @Override
    public void resume() {
      // No-op.
    }

    @Override
    public void pause() {
      // No-op.
    }
  };

  /**
   * @return A noop LifecycleHook.
   */
  public static LifecycleHook getHook() {
    return hook;
  }


}
