package app.callback;

import kotlin.coroutines.Continuation;
import handler.DataException;
import handler.ResultHandler;

public final class ErrorResultHandler implements ResultHandler {
    @Override
    public Object handle(DataException error, Continuation data)
    {
        // sneakyThrow never returns. The outer throw only lets this compile without a return
        // value.
        throw ErrorResultHandler.<RuntimeException>sneakyThrow(error);
    }

    // Rethrows the error without declaring it as a checked exception
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
