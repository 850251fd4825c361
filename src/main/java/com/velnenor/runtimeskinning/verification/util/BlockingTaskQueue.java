package com.velnenor.runtimeskinning.verification.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue/scheduler that allows for tasks to be executed in the correct order
 * and one at a time. The submitted task will be queued if it has not been
 * submitted already (and then executed and the resulting value returned),
 * otherwise it will wait for the previously submitted equal task to finish.
 *
 * @param <Key> The type of the identifier that can be used to look up a
 *            specific task.
 * @param <Result> The type of the resulting output from a task.
 */
public class BlockingTaskQueue<Key, Result> {
    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mReceiversUpdated = mLock.newCondition();
    private final Condition mTaskRemoved = mLock.newCondition();
    /**
     * Insertion order makes the first key the one allowed to run, giving first-come order across
     * keys.
     */
    private final LinkedHashMap<Key, Callable<Result>> mTasks = new LinkedHashMap<>();
    /**
     * Per key, the callers waiting for the outcome of a task whose key was already queued.
     */
    private final LinkedHashMap<Key, List<ResultReceiver<Result>>> mListeners =
            new LinkedHashMap<>();

    /**
     * Submits a task for execution if not already in the queue. If the task is
     * already in the queue, this method waits for that task to finish and
     * return the result.
     *
     * @param key A key to obtain a specific task with.
     * @param task The task to be processed. The actual object used may not be
     *            the same as the task passed in as an argument.
     * @return The result of the submitted task.
     * @throws InterruptedException If the current thread is interrupted while
     *             waiting.
     */
    public Result getResult(Key key, Callable<Result> task) throws Exception {
        if (key == null || task == null) {
            throw new IllegalArgumentException();
        }

        mLock.lock();
        try {
            // The key is queued or running, so this caller's own task is never called. It shares
            // the first task's result or exception.
            if (mTasks.containsKey(key)) {
                ResultReceiver<Result> receiver = new ResultReceiver<Result>();

                List<ResultReceiver<Result>> receivers;

                receivers = mListeners.get(key);
                if (receivers == null) {
                    receivers = new ArrayList<ResultReceiver<Result>>(1);
                    mListeners.put(key, receivers);
                }

                receivers.add(receiver);
                try {
                    // wait for first finishing task
                    while (!receiver.isCompleted()) {
                        // await releases mLock. The loop guards against spurious and unrelated
                        // wakeups.
                        mReceiversUpdated.await();
                    }

                    if (receiver.getException() != null) {
                        throw receiver.getException();
                    }

                    return receiver.getResult();

                } finally {
                    // mLock is still held here. Dropping the empty list keeps
                    // getNumberOfQueuedTasks exact.
                    receivers.remove(receiver);
                    if (receivers.isEmpty()) {
                        mListeners.remove(key);
                    }
                }

            } else {
                mTasks.put(key, task);

                // wait for our task to be first
                try {
                    while (!isFirstTaskLocked(key)) {
                        mTaskRemoved.await();
                    }
                } catch (InterruptedException e) {
                    // The task will not run: free its key and hand the waiters the exception.
                    deliverException(key, e);
                    mTaskRemoved.signalAll();
                    throw e;
                }
            }
        } finally {
            mLock.unlock();
        }

        // The task runs without the lock so other callers can queue and wait meanwhile.
        Result result;
        try {
            result = task.call();
            deliverResult(key, result);

        } catch (Exception e) {
            deliverException(key, e);
            // The caller that ran the task gets the exception as well as the waiters.
            throw e;

        } finally {
            mLock.lock();
            try {
                // Delivery removed the key already unless the task threw an Error. A later task
                // under the same key stays.
                mTasks.remove(key, task);
                // Every queued caller wakes to recheck whether it is now first.
                mTaskRemoved.signalAll();
            } finally {
                mLock.unlock();
            }
        }

        return result;
    }

    /**
     * Counts callers waiting on a duplicate key, not the tasks in mTasks.
     */
    int getNumberOfQueuedTasks() {
        int count = 0;

        mLock.lock();
        try {
            for (List<ResultReceiver<Result>> r : mListeners.values()) {
                count += r.size();
            }
        } finally {
            mLock.unlock();
        }

        return count;
    }

    private void deliverResult(Key key, Result result) {
        mLock.lock();
        try {
            // Removed under the same lock as the delivery, so a later caller either gets the
            // result or queues its own task.
            mTasks.remove(key);
            boolean updated = false;
            try {
                List<ResultReceiver<Result>> receivers = mListeners.get(key);

                if (receivers != null) {
                    for (ResultReceiver<Result> r : receivers) {
                        r.onResult(result);
                        updated = true;
                    }
                }
            } finally {
                if (updated) {
                    mReceiversUpdated.signalAll();
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    private void deliverException(Key key, Exception cause) {
        mLock.lock();
        try {
            // Removed under the same lock as the delivery, so a later caller either gets the
            // result or queues its own task.
            mTasks.remove(key);
            boolean updated = false;
            try {
                List<ResultReceiver<Result>> receivers = mListeners.get(key);

                if (receivers != null) {
                    for (ResultReceiver<Result> r : receivers) {
                        r.onException(cause);
                        updated = true;
                    }
                }
            } finally {
                if (updated) {
                    mReceiversUpdated.signalAll();
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Caller must hold mLock. mTasks is non-empty because the caller's key was added before
     * waiting.
     */
    private boolean isFirstTaskLocked(Key key) {
        // mTasks may have changed while waiting for the lock so do a recheck
        Key first = mTasks.entrySet().iterator().next().getKey();

        return key.equals(first);
    }

    /**
     * Only touched under mLock, so its fields need no other synchronization.
     */
    private static class ResultReceiver<Result> {
        private boolean mCompleted;
        private Result mResult;
        private Exception mException;

        void onResult(Result result) {
            mCompleted = true;
            mResult = result;
        }

        void onException(Exception exception) {
            mCompleted = true;
            mException = exception;
        }

        boolean isCompleted() {
            return mCompleted;
        }

        Result getResult() {
            return mResult;
        }

        Exception getException() {
            return mException;
        }
    }
}
