package com.velnenor.runtimeskinning.picker.util;

import android.content.Context;
import android.content.Loader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loader implementation that runs all loads on a single background handler thread.
 * <p>
 * Once the load has been triggered using {@link #startLoading()} this loader can never be aborted.
 * Canceling the loader will only swallow the data when the task is done.
 */
public abstract class AsyncHandlerLoader<D> extends Loader<D> {

    private final Handler mUiHandler;

    private Handler mAsyncHandler;

    private HandlerThread mHandlerThread;

    /**
     * The task that is queued or running and whose result will be delivered. Null when idle.
     */
    private LoaderTask mTask;

    /**
     * A task that was cancelled while it may still be running. While it is set, a new mTask is
     * held back and does not start.
     */
    private LoaderTask mCancellingTask;

    public AsyncHandlerLoader(Context context) {
        super(context);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public abstract D loadInBackground();

    /**
     * Perform cleanup after a canceled load.
     *
     * @param data Data that was returned from {@link #loadInBackground()} before the load was
     *             canceled.
     */
    public void onCanceled(D data) {
        // default NOP
    }

    /**
     * Cancels the current load first. If a cancel is still in progress, executePendingTask()
     * defers the new task until that cancel finishes.
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        cancelLoad();

        mTask = new LoaderTask();
        executePendingTask();
    }

    /**
     * The first cancel only flags the task, because a load that has already started cannot be
     * stopped. Further cancels while one is pending drop the newer task from the queue and return
     * false.
     */
    @Override
    protected boolean onCancelLoad() {
        boolean canceled = false;
        if (mTask != null) {
            if (mCancellingTask != null) {
                // already cancelling a previous task, remove this one from the handler if not
                // started
                mAsyncHandler.removeCallbacks(mTask);
                mTask = null;
            } else {
                // deliver cancel to this task and try again later
                mTask.mLatch.mCancel = true;
                mCancellingTask = mTask;
                mTask = null;
                canceled = true;
            }
        }
        return canceled;
    }

    /**
     * quit() stops the looper and interrupt() wakes a blocked load. executePendingTask() creates a
     * new thread on the next load.
     */
    @Override
    protected void onReset() {
        if (mAsyncHandler != null) {
            // dispose the async handler
            mHandlerThread.quit();
            mHandlerThread.interrupt();
            mAsyncHandler = null;
            mHandlerThread = null;
        }
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
    }

    protected final D onLoadInBackground() {
        return loadInBackground();
    }

    /**
     * Waits until the current task's result has been dispatched on the UI thread, whether it was
     * delivered or cancelled. Returns true at once when no task exists.
     */
    boolean waitForLoader(long timeout, TimeUnit unit) throws InterruptedException {
        boolean result = true;
        LoaderTask task = mTask;
        if (task != null) {
            result = task.mLatch.await(timeout, unit);
        }
        return result;
    }

    private void dispatchOnLoadComplete(LatchedLoadResult message) {
        // only deliver if this result belongs to the current task
        if (mTask != null && mTask.mLatch == message) {
            if (isAbandoned()) {
                // this loader is ditched, cancel any results
                onCanceled(message.mData);
            } else {
                // commitContentChanged is only available from API 18
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    commitContentChanged();
                }
                // Cleared before deliverResult, so the loader is already idle when the result is
                // handed on.
                mTask = null;
                deliverResult(message.mData);
            }
        } else {
            // either we were deliberately cancelled or there's a skew in the handler queue
            dispatchOnCancelled(message);
        }
    }

    private void dispatchOnCancelled(LatchedLoadResult message) {
        onCanceled(message.mData);

        if (mCancellingTask != null && mCancellingTask.mLatch == message) {
            // the cancelled task has finished; deliver the cancellation and run any pending task
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                rollbackContentChanged();
            }
            mCancellingTask = null;
            deliverCancellation();
            // Starts the task that was queued while this cancellation was pending.
            executePendingTask();
        }
    }

    private void executePendingTask() {
        // Never posts while a cancelled task is still unfinished, so at most one load runs at a
        // time.
        if (mCancellingTask == null && mTask != null) {
            if (mAsyncHandler == null) {
                mHandlerThread = new HandlerThread(toString());
                mHandlerThread.start();
                mAsyncHandler = new Handler(mHandlerThread.getLooper());
            }
            mAsyncHandler.post(mTask);
        }
    }

    /**
     * A runnable that holds the result from the execution.
     */
    private class LatchedLoadResult extends CountDownLatch implements Runnable {
        D mData;

        boolean mSuccessful;

        boolean mCancel;

        public LatchedLoadResult() {
            super(1);
        }

        @Override
        public void run() {
            try {
                // A failed load (exception) or a task cancelled before it started goes through the
                // cancel path, with mData possibly null.
                if (mSuccessful && !mCancel) {
                    dispatchOnLoadComplete(this);
                } else {
                    dispatchOnCancelled(this);
                }
            } finally {
                // Counted down only after dispatch, so waitForLoader() returns after the result
                // was handled.
                countDown();
            }
        }
    }

    /**
     * A loader task for posting the result of the load operation back to the UI thread.
     */
    private class LoaderTask implements Runnable {
        final LatchedLoadResult mLatch;

        public LoaderTask() {
            mLatch = new LatchedLoadResult();
        }

        @Override
        public void run() {
            try {
                // The cancel flag is only checked before starting. A load already in progress runs
                // to the end, and its data goes to onCanceled().
                if (!mLatch.mCancel) {
                    mLatch.mData = onLoadInBackground();
                    mLatch.mSuccessful = true;
                }
            } finally {
                // Always posted, even when the load throws, so the latch counts down and the
                // cancel bookkeeping completes.
                mUiHandler.post(mLatch);
            }
        }
    }
}
