// Stand-in for Play services Tasks' Tasks: tasks that are already finished, for the stand-ins
// (Firebase, FirebaseUI) whose calls answer at once.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        Task<TResult> task = new Task<>();
        task.setException(e);
        return task;
    }
}
