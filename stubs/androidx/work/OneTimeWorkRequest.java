// Stand-in for androidx.work.OneTimeWorkRequest (AndroidX WorkManager library): work run once.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest extends WorkRequest {

    OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData, long initialDelayMillis) {
        super(workerClass, inputData, initialDelayMillis);
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = Data.EMPTY;
        private long initialDelayMillis;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        /**
         * Unlike the library's build, this gives the request no random UUID id.
         */
        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData, initialDelayMillis);
        }
    }
}
