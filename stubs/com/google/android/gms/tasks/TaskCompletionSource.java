/* Stand-in for Google Play services' TaskCompletionSource: completes the task it hands out. */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }

    /** A service's answer: the task completes on the main thread after the caller has returned. */
    public static <T> Task<T> later(final T result, final Exception exception) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Task.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (exception == null)
                    source.setResult(result);
                else
                    source.setException(exception);
            }
        });
        return source.getTask();
    }
}
