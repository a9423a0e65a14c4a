/*
 * Lists the failure kinds that an ImageLoadResult can report.
 */
package app.imaging;

public enum LoadError {
  OUT_OF_MEMORY, FILE_NOT_FOUND, INVALID_FILE_CONTENT, CANCELLED
}
