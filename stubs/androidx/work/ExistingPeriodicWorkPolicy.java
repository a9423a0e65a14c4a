// Stand-in for androidx.work.ExistingPeriodicWorkPolicy (AndroidX WorkManager library): KEEP, the
// one policy the program uses, leaves scheduled periodic work of the same name as it is.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
