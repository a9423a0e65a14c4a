// Stand-in for androidx.work.ListenableWorker (AndroidX WorkManager library). Base of the
// program's workers: their application context, their input Data and the Result of a run.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;
    private final WorkerParameters params;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    public static final class Result {
        static final int SUCCESS = 0;
        static final int FAILURE = 1;
        static final int RETRY = 2;

        final int kind;

        private Result(int kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result(SUCCESS);
        }

        public static Result failure() {
            return new Result(FAILURE);
        }

        public static Result retry() {
            return new Result(RETRY);
        }
    }
}
