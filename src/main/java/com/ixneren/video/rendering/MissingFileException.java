package com.ixneren.video.rendering;

/**
 * A foreground music or voice-over file of a mux that is not on disk.
 */
public class MissingFileException extends RenderException {
  private final String path;

  MissingFileException(String path) {
    super("Missing audio file: " + path);
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
