package com.ixneren.common.android;

/**
 * App-wide switch for background work: paused while a screen wants the device to itself (the
 * photo picker, while it is in the foreground) and resumed afterwards.
 */
public class BackgroundQueue {
  private static final BackgroundQueue instance = new BackgroundQueue();

  private boolean paused;

  public static BackgroundQueue getInstance() {
    return instance;
  }

  public synchronized void pause() {
    paused = true;
  }

  public synchronized void resume() {
    paused = false;
  }
}
