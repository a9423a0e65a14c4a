/*
 * Tracks when an event last happened and whether a set interval has passed since then, keeping the
 * mark in SharedPreferences named after the timer. The constructor starts a background load of the
 * stored value, and getLastMarkTime waits for that load through the latch. A mark made before the
 * load finishes is kept in memory and written once the preferences arrive.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ReporterHolder;

import sync.Latch;

public class MarkTimer {
    private static final String TAG = "k";
    private final String name;
    private SharedPreferences preferences;
    private Latch lock = new Latch();
    private volatile long lastMarkTime;
    private boolean marked;
    private final long intervalMillis;

    public MarkTimer(final Context context, long j, String str) {
        this.intervalMillis = j;
        this.name = str;
        loadLastMarkTime(context);
    }

    private void loadLastMarkTime(final Context context) {
        this.lock.close();
        String str = this.name + ": should only be called if not read already";
        AppInfo.runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences(MarkTimer.this.name, 0);
                MarkTimer markTimer = MarkTimer.this;
                synchronized (markTimer) {
                    markTimer.preferences = sharedPreferences;
                    // A mark set before loading wins over the stored value: it is saved instead of
                    // being overwritten by the old one.
                    if (markTimer.marked) {
                        markTimer.saveLastMarkTime();
                    } else {
                        markTimer.lastMarkTime = markTimer.preferences.getLong("last", 0L);
                    }
                }
                MarkTimer.this.lock.open();
                String str2 = MarkTimer.TAG;
                String str3 = MarkTimer.this.name + ": finished reading lastMarkTime: " + TimeUtils.formatDate(MarkTimer.this.lastMarkTime);
            }
        });
    }

    private void saveLastMarkTime() {
        // Stores the wall-clock time at the moment of saving under key last, not the lastMarkTime
        // field.
        long currentTimeMillis = System.currentTimeMillis();
        String str = this.name + ": Updating lastMarkTime: " + TimeUtils.formatDate(currentTimeMillis);
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putLong("last", currentTimeMillis);
        edit.apply();
    }

    public long getLastMarkTime() {
        try {
            this.lock.await(2000L);
            return this.lastMarkTime;
        } catch (InterruptedException e) {
            ReporterHolder.getReporter().reportException(e);
            return 0L;
        }
    }

    public boolean hasIntervalElapsed() {
        // A timer that was never marked and has nothing stored reads 0, so the interval counts as
        // elapsed.
        return System.currentTimeMillis() - getLastMarkTime() >= this.intervalMillis;
    }

    public void mark() {
        setLastMarkTime(System.currentTimeMillis());
    }

    public void setLastMarkTime(long j) {
        synchronized (this) {
            this.lastMarkTime = j;
            this.marked = true;
            if (this.preferences != null) {
                saveLastMarkTime();
            }
        }
    }
}
