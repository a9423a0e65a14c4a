// Stand-in for AndroidX DataStore's CorruptionHandler (moved here as handler.ResultHandler): told
// of unreadable data, it returns the data to use instead or throws.
package handler;

import kotlin.coroutines.Continuation;

public interface ResultHandler {

    Object handle(DataException error, Continuation data);
}
