// Stand-in for androidx.work.PeriodicWorkRequest (AndroidX WorkManager library): work run once
// each interval, the first time right away.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {

    final long intervalMillis;

    PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData, long intervalMillis) {
        super(workerClass, inputData, 0);
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMillis;
        private Data inputData = Data.EMPTY;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            this.workerClass = workerClass;
            // Any interval is kept as given; the library raises one under 15 minutes to that
            // minimum.
            this.intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, inputData, intervalMillis);
        }
    }
}
