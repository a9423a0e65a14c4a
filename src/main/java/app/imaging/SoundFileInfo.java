/*
 * Holds a sound file's duration, path and title, and can build one from an Intent's extras.
 */
package app.imaging;

import android.content.Intent;

public class SoundFileInfo {
  private int duration;
  private String fullPath;
  private String title;

  public SoundFileInfo(int duration, String fullPath, String title) {
    super();
    this.duration = duration;
    this.fullPath = fullPath;
    this.title = title;
  }

  public static SoundFileInfo fromIntent(Intent intent) {
    if (intent == null) {
      return null;
    }

    // Extra "bb" becomes the duration (0 when absent), "aa" the path and "cc" the title.
    return new SoundFileInfo(intent.getIntExtra("bb", 0),
        intent.getStringExtra("aa"),
        intent.getStringExtra("cc"));
  }

  public int getDuration() {
    return duration;
  }

  public String getFullPath() {
    return fullPath;
  }

  public String getTitle() {
    return title;
  }

  public void setFullPath(String fullPath) {
    this.fullPath = fullPath;
  }

  @Override
  public String toString() {
    return String.format("SoundFileInfo [duration=%s, fullPath=%s, title=%s]", duration, fullPath, title);
  }

}
