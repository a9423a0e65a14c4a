package app.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {

  /**
   * Closes the stream, if any, ignoring a failure to close.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing left to do with a stream that fails to close
    }
  }
}
