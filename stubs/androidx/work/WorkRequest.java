// Stand-in for androidx.work.WorkRequest (AndroidX WorkManager library): the worker class, its
// input and when to run it, shared by OneTimeWorkRequest and PeriodicWorkRequest.
package androidx.work;

public abstract class WorkRequest {

    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final long initialDelayMillis;

    WorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData, long initialDelayMillis) {
        this.workerClass = workerClass;
        this.inputData = inputData;
        this.initialDelayMillis = initialDelayMillis;
    }
}
