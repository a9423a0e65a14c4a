/*
 * Handles a data error by passing it to the function given at construction and returning that
 * function's result; the continuation argument is never used.
 */
package app.callback;

import kotlin.coroutines.Continuation;
import handler.DataException;
import handler.ResultHandler;

import callbacks.Function1;

public final class LambdaResultHandler implements ResultHandler {
    public LambdaResultHandler(Function1 produceNewData) {
        this.produceNewData = produceNewData;
    }

    @Override
    public Object handle(DataException error, Continuation data)
    {
        return produceNewData.invoke(error);
    }

    private final Function1 produceNewData;
}
