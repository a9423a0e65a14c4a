// Stand-in for Play services Tasks' Task: a result or an exception that arrives once. Listeners
// run on the main looper, also when they are added after the task finished, as in the library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * Unlike the library, where Task is abstract and is finished through a TaskCompletionSource,
     * this stub is created directly and finished by its own protected setters, as Tasks does.
     */
    protected Task() {
    }

    /** Finishes the task with a result; a task finishes only once. */
    protected void setResult(TResult result) {
        finish(result, null);
    }

    /** Finishes the task with a failure; a task finishes only once. */
    protected void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult result, Exception e) {
        List<Runnable> due;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = e;
            due = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : due) {
            post(r);
        }
    }

    private void whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        post(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * This stub has no cancellation, so success is just completion without an exception; the
     * library also counts a cancelled task as not successful.
     */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // The library wraps the failure in RuntimeExecutionException, a RuntimeException
            // subclass; here it is a plain RuntimeException, so code that catches the subclass
            // will not catch it.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Runs the continuation when this task finishes; the returned task finishes as the task that
     * the continuation hands back does (or fails with what the continuation throws).
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            final Continuation<TResult, Task<TContinuationResult>> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                final Task<TContinuationResult> inner;
                try {
                    inner = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(e);
                    return;
                }
                if (inner == null) {
                    next.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.addOnCompleteListener(new OnCompleteListener<TContinuationResult>() {
                    @Override
                    public void onComplete(Task<TContinuationResult> task) {
                        if (task.isSuccessful()) {
                            next.setResult(task.getResult());
                        } else {
                            next.setException(task.getException());
                        }
                    }
                });
            }
        });
        return next;
    }
}
