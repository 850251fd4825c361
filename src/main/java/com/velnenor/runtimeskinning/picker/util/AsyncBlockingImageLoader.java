/*
 * Decodes drawable resources one at a time on a single AsyncTask worker and reports the results to
 * a callback on the UI thread. Callers queue tasks in a shared deque: measure requests go to the
 * front, ahead of any pending loads, and loads go to the back in call order. The worker takes one
 * task, runs it, then publishes that same task object, whose onDeliver turns its stored result
 * into a callback call. Nothing runs until the AsyncTask is executed, and destroy ends the loop
 * for good.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An image loader that runs on an AsyncTask and makes sure that images arrive to the
 * application in a certain order.
 *
 * This is accomplished by making sure that no concurrent loads are allowed.
 */
public class AsyncBlockingImageLoader extends AsyncTask<Void, Object, Void> {

    /**
     * Implement to receive notifications asynchronously about completed bitmaps.
     */
    public interface ImageLoaderCallback {
        void onMeasured(int[] resourceIds, int[] widths, int[] heights);

        void onLoadFinished(int resourceId, Drawable drawable);

        void onLoadCancelled(int resourceId);
    }

    /**
     * Cleared by destroy or by an interrupt; once it is false the worker loop exits, and this
     * loader can't be restarted.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(true);

    /**
     * Shared between callers and the worker thread; takeFirst blocks the worker while the deque is
     * empty.
     */
    private final BlockingDeque<Task> mDeque = new LinkedBlockingDeque<>();

    private final Resources mResources;

    private final ImageLoaderCallback mCallback;

    /**
     * Passed to every task's onRun and read by the measuring loop; destroy requests decode
     * cancellation through it.
     */
    private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

    public AsyncBlockingImageLoader(Resources resources, ImageLoaderCallback callback) {
        mResources = resources;
        mCallback = callback;
    }

    /**
     * Prioritize measuring of resources with the given IDs.
     */
    public void startMeasuring(Collection<Integer> resourceIds) {
        if (resourceIds != null && !resourceIds.isEmpty()) {
            // addFirst means the newest measure request runs next. With loads A and B still
            // queued, measuring X gives the order X, A, B, and a later request Y would then run
            // before X.
            mDeque.addFirst(new MeasureTask(resourceIds));
        }
    }

    /**
     * Prioritize measuring of resources with the given IDs.
     */
    public void startMeasuring(Integer... resourceIds) {
        if (resourceIds != null) {
            startMeasuring(Arrays.asList(resourceIds));
        }
    }

    public void startLoading(int resourceId, int inSampleSize) {
        mDeque.addLast(new LoadTask(resourceId, inSampleSize));
    }

    /**
     * The order matters. The cancel flag stops a measure loop between resources, clearing the flag
     * and the queue prevents further tasks, and cancel(true) interrupts a worker blocked in
     * takeFirst so the loop sees the flag.
     */
    public void destroy() {
        mOptions.requestCancelDecode();
        mRunning.set(false);
        mDeque.clear();
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (mRunning.get()) {
            try {
                Task in = mDeque.takeFirst();
                if (in != null) {
                    // make sure this is false when starting a new operation
                    mOptions.inJustDecodeBounds = false;
                    in.onRun(mResources, mOptions);
                    // Delivery happens on the UI thread through onProgressUpdate, after onRun has
                    // filled in the task's result.
                    publishProgress(in);
                }
            } catch (InterruptedException e) {
                // An interrupt, as sent by destroy, ends the loop instead of retrying.
                mRunning.set(false);
            }
        }
        return null;
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        for (Object value : values) {
            ((Task) value).onDeliver(mCallback);
        }
    }

    private interface Task {
        void onRun(Resources resources, BitmapFactory.Options options);

        void onDeliver(ImageLoaderCallback callback);
    }

    private static class LoadTask implements Task {
        private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

        private final int mResId;

        private final int mSampleSize;

        private Drawable mDrawable;

        LoadTask(int resId, int sampleSize) {
            mResId = resId;
            mSampleSize = sampleSize;
        }

        @Override
        public void onRun(Resources resources, BitmapFactory.Options options) {
            // A sample size of 4 decodes each dimension at a quarter, so a 400x400 image comes
            // back as 100x100.
            mOptions.inSampleSize = mSampleSize;
            mOptions.inPreferQualityOverSpeed = true;
            try {
                InputStream source = resources.openRawResource(mResId);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(source, null, mOptions);
                    if (bitmap != null) {
                        mDrawable = new BitmapDrawable(resources, bitmap);
                    }
                } finally {
                    source.close();
                }
            } catch (IOException | Resources.NotFoundException e) {
                // bad icon
            }
        }

        @Override
        public void onDeliver(ImageLoaderCallback callback) {
            // A missing resource, an I/O failure or a failed decode all leave mDrawable null, and
            // each is reported as a cancellation.
            if (mDrawable == null) {
                callback.onLoadCancelled(mResId);
            } else {
                callback.onLoadFinished(mResId, mDrawable);
            }
            mDrawable = null;
        }
    }

    private static class MeasureTask implements Task {
        private final Collection<Integer> mMeasure;

        private int[] mResIds;

        private int[] mWidths;

        private int[] mHeights;

        MeasureTask(Collection<Integer> resourceIds) {
            mMeasure = resourceIds;
        }

        @Override
        public void onRun(Resources resources, BitmapFactory.Options options) {
            // The arrays are sized up front. If measuring stops early, the unfilled slots stay 0
            // for the id, the width and the height.
            mResIds = new int[mMeasure.size()];
            mWidths = new int[mMeasure.size()];
            mHeights = new int[mMeasure.size()];

            // Bounds-only decoding reads just the image dimensions into outWidth and outHeight
            // without allocating pixels.
            options.inJustDecodeBounds = true;
            int i = 0;
            for (int resId : mMeasure) {
                if (options.mCancel) {
                    // cancel the task if the options have been cancelled
                    break;
                }
                // Reset first so that a resource that fails to decode reports 0x0 instead of the
                // previous resource's size.
                options.outWidth = 0;
                options.outHeight = 0;
                BitmapFactory.decodeResource(resources, resId, options);

                mResIds[i] = resId;
                mWidths[i] = options.outWidth;
                mHeights[i++] = options.outHeight;
            }
        }

        @Override
        public void onDeliver(ImageLoaderCallback callback) {
            callback.onMeasured(mResIds, mWidths, mHeights);
        }
    }
}
