// Stand-in for AndroidX DataStore's CorruptionException (moved here as handler.DataException):
// thrown when stored data cannot be read.
package handler;

import java.io.IOException;

public class DataException extends IOException {
}
