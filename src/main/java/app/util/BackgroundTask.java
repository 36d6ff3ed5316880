package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/** An abstraction for an asynchronous task execution on a background thread or pool. */
public abstract class BackgroundTask<Params, Progress, Result> {

    private ExecutorService executor;
    private volatile Handler mainHandler;
    private Runnable progressRunnable;
    private Runnable resultRunnable;
    private Runnable execRunnable;
    private Callback<Result> callback;
    private boolean serial = false;
    private AtomicBoolean finished = new AtomicBoolean(false);

    protected BackgroundTask() {

        // A single daemon worker thread, so an unfinished task never keeps the process from
        // exiting.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return newDaemonThread(r);
            }
        });
    }

    /** Override or extend to add config / pre execution actions */
    protected void onPreExecute() { }

    protected abstract Result doInBackground(Params param);

    protected void onProgressUpdate(Progress value) { }

    protected abstract void onPostExecute(Result result);

    public void execute() {
        execute(null);
    }

    /**
     * In serial mode the param goes straight to the executor, and onPreExecute and onPostExecute
     * are skipped. Otherwise onPreExecute runs on the main thread first, and the result comes back
     * there through onPostExecute. callback.onStart runs first, on the calling thread.
     */
    public void execute(Params param) {
        if (callback != null) {
            callback.onStart();
        }
        if (serial) {
            execRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        runInBackground(param);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };

            executor.submit(execRunnable);
        } else {
            execRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        runAndPost(param);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    startExecution();
                }
            });
        }
    }

    private void startExecution() {
        // cancel came before the posted start
        if (execRunnable == null) {
            return;
        }
        onPreExecute();
        executor.submit(execRunnable);
    }

    private static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    /**
     * Replaces the executor and immediately starts a run with a null param.
     */
    public void executeOn(ExecutorService executor) {
        this.executor = executor;
        execute();
    }

    private void publishProgressOnUi(Progress data) {
        onProgressUpdate(data);
    }

    /** Call to release/terminate the executor service (optional) */
    public void release() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Removes whichever runnables are still queued on the main handler. Each removal has its own
     * try, so one failure does not skip the rest.
     */
    public void cancel(boolean runOnUiThread) {
        try {
            if (execRunnable != null) {
                getHandler().removeCallbacks(execRunnable);
                execRunnable = null;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (progressRunnable != null) {
                getHandler().removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (resultRunnable != null) {
                getHandler().removeCallbacks(resultRunnable);
                resultRunnable = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void publishProgress(final Progress value) {
        // Each call replaces the stored runnable, so cancel can remove only the latest
        // queued progress post.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                publishProgressOnUi(value);
            }
        };

        getHandler().post(progressRunnable);
    }

    /**
     * finished is set after onPostExecute.
     */
    private void finishOnUi(Result result) {
        onPostExecute(result);
        finished.set(true);
    }

    private void runInBackground(Params param) {
        Result result = doInBackground(param);

        // callback.onComplete runs on the worker thread in both modes.
        if (callback != null) {
            callback.onComplete(result);
        }

        finished.set(true);
    }

    private void runAndPost(Params param) {
        final Result result = doInBackground(param);

        if (callback != null) {
            callback.onComplete(result);
        }

        resultRunnable = new Runnable() {
            @Override
            public void run() {
                finishOnUi(result);
            }
        };

        getHandler().post(resultRunnable);
    }

    /** Lazily creates the handler bound to the main looper. */
    public Handler getHandler() {
        // Bound to the main looper, so everything posted through it runs on the main thread.
        if (mainHandler == null) {
            synchronized (BackgroundTask.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return mainHandler;
    }

    public boolean isExecutorShutdown() {
        // A null executor counts as shut down.
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            return true;
        }

        return false;
    }

    public boolean isFinished() {
        return finished.get();
    }

    public void enableSerial() {
        this.serial = true;
    }

    public void setCallback(Callback<Result> callback) {
        this.callback = callback;
    }

    public interface Callback<Result> {
        void onStart();
        void onComplete(Result result);
    }
}
