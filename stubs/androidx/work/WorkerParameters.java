// Stand-in for androidx.work.WorkerParameters (AndroidX WorkManager library): what WorkManager
// hands a worker it makes; here its input Data.
package androidx.work;

public final class WorkerParameters {

    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
