package com.ixneren.video.rendering;

/**
 * A foreground music or voice-over file of a mux that is not on disk.
 */
public class MissingFileException extends RenderException {
  MissingFileException(String path) {
    super("Missing audio file: " + path);
  }
}
