// Stand-in for androidx.work.ExistingWorkPolicy (AndroidX WorkManager library): REPLACE, the one
// policy the program uses, cancels pending unique work of the same name.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE
}
