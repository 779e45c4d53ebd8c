/*
 * Runs one piece of work off the main thread and calls back before, during and after it. Each
 * instance can run only once.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, and onPreExecute, onProgressUpdate and onPostExecute on
 * the main thread. The status turns FINISHED once onPostExecute has returned.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * All tasks share this pool. A cached pool starts a thread whenever none is idle, so tasks run
     * side by side rather than waiting in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile TaskStatus status = TaskStatus.PENDING;

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once: " + status);
        }
        status = TaskStatus.RUNNING;
        // Runs synchronously on whichever thread called execute, before the work is handed to the
        // pool.
        onPreExecute();
        EXECUTOR.execute(() -> {
            // If doInBackground throws, nothing is posted: onPostExecute never runs and the status
            // stays RUNNING.
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                try {
                    onPostExecute(result);
                } finally {
                    // Set in finally, so a throwing onPostExecute still leaves the task FINISHED.
                    status = TaskStatus.FINISHED;
                }
            });
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Uses the same main-thread handler as the result, so progress published before
        // doInBackground returns reaches onProgressUpdate ahead of onPostExecute.
        MAIN.post(() -> onProgressUpdate(values));
    }
}
