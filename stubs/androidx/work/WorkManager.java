// Stand-in for androidx.work.WorkManager (AndroidX WorkManager library). It really runs the
// enqueued workers, in this process only (nothing survives a restart): each unique work is
// posted to the main looper at its due time, and the worker class is made by reflection with
// (Context, WorkerParameters) and its doWork runs there, on the main thread. So Robolectric tests
// run due work by advancing the main looper (ShadowLooper.idleFor / idleMainLooper). Periodic work
// runs at once and then each interval; retry() runs one-time work again after 30 seconds; a
// worker that throws counts as failed.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static final String TAG = "WorkManager";
    private static final long RETRY_DELAY_MILLIS = 30_000;

    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The scheduled run of each unique work name. */
    private final Map<String, Runnable> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (as in each Robolectric test) gets a new instance.
        if (instance == null || instance.context != appContext) {
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    /** REPLACE: pending work of that name is dropped for this request. KEEP: the pending work stays. */
    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        if (policy == ExistingWorkPolicy.KEEP && uniqueWork.containsKey(uniqueWorkName)) {
            return;
        }
        schedule(uniqueWorkName, request, 0);
    }

    /** KEEP: scheduled work of that name stays, with its own input, and this request is dropped. */
    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy,
            PeriodicWorkRequest request) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && uniqueWork.containsKey(uniqueWorkName)) {
            return;
        }
        schedule(uniqueWorkName, request, request.intervalMillis);
    }

    private synchronized void schedule(final String name, final WorkRequest request, final long intervalMillis) {
        Runnable previous = uniqueWork.remove(name);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                ListenableWorker.Result result = runWorker(request);
                synchronized (WorkManager.this) {
                    if (uniqueWork.get(name) != this) {
                        return; // replaced while it ran
                    }
                    if (intervalMillis > 0) {
                        handler.postDelayed(this, intervalMillis);
                    } else if (result.kind == ListenableWorker.Result.RETRY) {
                        handler.postDelayed(this, RETRY_DELAY_MILLIS);
                    } else {
                        uniqueWork.remove(name);
                    }
                }
            }
        };
        uniqueWork.put(name, run);
        handler.postDelayed(run, request.initialDelayMillis);
    }

    private ListenableWorker.Result runWorker(WorkRequest request) {
        try {
            Constructor<? extends ListenableWorker> constructor =
                    request.workerClass.getDeclaredConstructor(Context.class, WorkerParameters.class);
            constructor.setAccessible(true);
            Worker worker = (Worker) constructor.newInstance(context, new WorkerParameters(request.inputData));
            return worker.doWork();
        } catch (Exception e) {
            Log.e(TAG, "Work " + request.workerClass.getName() + " failed", e);
            return ListenableWorker.Result.failure();
        }
    }
}
