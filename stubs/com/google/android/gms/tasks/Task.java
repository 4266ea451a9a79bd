/*
 * Stand-in for Google Play services' Task: a small working implementation. A task completes once,
 * with a result or an exception; each listener runs once, on the main thread, whether it was
 * added before or after completion.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    Task() {
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<TResult> listener : listeners)
            dispatch(listener);
        listeners.clear();
    }

    private void dispatch(final OnCompleteListener<TResult> listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        return getResult();
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete)
            dispatch(listener);
        else
            listeners.add(listener);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored, so the listener stays registered after the activity stops,
        // whereas the library removes activity-scoped listeners then.
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.isSuccessful())
                    listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (!task.isSuccessful())
                    listener.onFailure(task.getException());
            }
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    /** The continuation's task, or its exception, completes the returned task. */
    public <R> Task<R> continueWithTask(final Continuation<TResult, Task<R>> continuation) {
        final TaskCompletionSource<R> source = new TaskCompletionSource<>();
        addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                Task<R> next;
                try {
                    next = continuation.then(task);
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                next.addOnCompleteListener(new OnCompleteListener<R>() {
                    @Override
                    public void onComplete(Task<R> done) {
                        if (done.isSuccessful())
                            source.setResult(done.getResult());
                        else
                            source.setException(done.getException());
                    }
                });
            }
        });
        return source.getTask();
    }
}
