// Stand-in for androidx.work.Worker (AndroidX WorkManager library). WorkManager makes the worker
// through its (Context, WorkerParameters) constructor and calls doWork.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
