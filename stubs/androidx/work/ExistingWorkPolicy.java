// Stand-in for androidx.work.ExistingWorkPolicy (AndroidX WorkManager library): REPLACE cancels
// pending unique work of the same name; KEEP leaves it and drops the new request.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE,
    KEEP
}
