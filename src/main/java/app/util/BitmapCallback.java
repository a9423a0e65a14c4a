package app.util;

/**
 * Receives one asynchronous result (a bitmap, a text, a progress value, or nothing).
 * <p>
 * Producers call {@link #onResult}. Implementations override the one method under the name that
 * suits them; each default hands the result on to the next name, so that every override is reached.
 */
public interface BitmapCallback<T> {

  default void onResult(T result) {
    onBitmapLoaded(result);
  }

  default void onBitmapLoaded(T bitmap) {
    onLoaded(bitmap);
  }

  default void onLoaded(T result) {
    applyBitmap(result);
  }

  default void applyBitmap(T bitmap) {
  }
}
