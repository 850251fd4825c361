/*
 * RecyclerView adapter for a skin's preview screenshots, decoded in the background at a fixed
 * target height. The constructor starts an AsyncBlockingImageLoader and asks it to measure every
 * preview image. onMeasured turns each size into a DrawableCacheRef keyed by resource ID, and only
 * then do rows exist. Binding reads BitmapCache and asks the loader to decode on a miss;
 * onLoadFinished caches the drawable and refreshes that row, and onLoadCancelled drops it. destroy
 * stops the loader and empties the list.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.runtimeskinning.common.util.BitmapCache;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinMetaInfo;
import com.velnenor.runtimeskinning.picker.util.AsyncBlockingImageLoader;

import java.util.Locale;

/**
 * Adapter that can manage a list of screenshots. The adapter will load and resize
 * images on demand when they are requested for binding.
 *
 * <p>All lifecycle management with regards to the actual
 * {@link com.velnenor.runtimeskinning.picker.util.AsyncBlockingImageLoader}
 * is handled.
 */
class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotHolder> {

    private final SkinMetaInfo mMetaInfo;
    private final LayoutInflater mInflater;
    /**
     * Ordered by resource ID, so an adapter position is the index into this array and
     * keyAt(position) is that row's resource ID.
     */
    private final SparseArray<DrawableCacheRef> mScreenshots;
    private final int mTargetHeight;
    /**
     * Stays null when there are no preview images, and becomes null again after destroy.
     */
    private AsyncBlockingImageLoader mImageLoader;
    private OnScreenshotClickedListener mListener;

    ScreenshotAdapter(Context context, SkinMetaInfo metaInfo, int targetHeight) {
        if (context == null || metaInfo == null || targetHeight < 1) {
            throw new IllegalArgumentException();
        }

        // Stable IDs are the resource IDs returned by getItemId.
        setHasStableIds(true);
        mMetaInfo = metaInfo;
        mTargetHeight = targetHeight;
        mInflater = LayoutInflater.from(context);
        mScreenshots = new SparseArray<>();
        // With no images no loader is created, the item count stays 0, and binding never reaches
        // mImageLoader.
        if (!isEmpty()) {
            mImageLoader = new AsyncBlockingImageLoader(metaInfo.getSkinResources(), new AsyncBlockingImageLoader.ImageLoaderCallback() {
                @Override
                public void onLoadFinished(int resId, Drawable drawable) {
                    // A result can arrive after the entry was removed or cleared, so rows that are
                    // no longer present are ignored.
                    int index = mScreenshots.indexOfKey(resId);
                    if (index > -1) {
                        DrawableCacheRef ref = mScreenshots.get(resId);
                        ref.loading = false;
                        // The drawable is stored only in the shared cache; the refreshed bind then
                        // finds it under the same key.
                        BitmapCache.putDrawable(ref.cacheKey, drawable);

                        notifyItemChanged(index);
                    }
                }

                @Override
                public void onLoadCancelled(int resId) {
                    int index = mScreenshots.indexOfKey(resId);
                    if (index > -1) {
                        // The entry is removed before the notification so that the adapter already
                        // reports the smaller count.
                        mScreenshots.remove(resId);
                        notifyItemRemoved(index);
                    }
                }

                @Override
                public void onMeasured(int[] resIds, int[] widths, int[] heights) {
                    // The three arrays are read by the same index, so they must be the same
                    // length.
                    for (int i = 0 ; i < resIds.length ; i++) {
                        DrawableCacheRef ref = new DrawableCacheRef();
                        ref.actualWidth = widths[i];
                        ref.actualHeight = heights[i];

                        // Images with a width or height that is not positive get no entry and
                        // never appear.
                        boolean valid = calculateSampleSize(resIds[i], ref);
                        if (valid) {
                            mScreenshots.put(resIds[i], ref);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            // Runs on the shared thread pool rather than AsyncTask's default serial executor, then
            // hands over the preview image IDs to measure.
            mImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mImageLoader.startMeasuring(mMetaInfo.getPreviewImages());
        }
    }

    boolean isEmpty() {
        // Checks the meta info's image list, not the measured entries, so it is false even before
        // measuring ends.
        return mMetaInfo.getPreviewImages().isEmpty();
    }

    void setOnScreenshotClickedListener(OnScreenshotClickedListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mScreenshots.size();
    }

    @Override
    public ScreenshotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ScreenshotHolder holder = new ScreenshotHolder(mInflater.inflate(R.layout.preview_preview_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read once into a local so the null check and the call use the
                // same value.
                OnScreenshotClickedListener listener = mListener;
                if (listener != null) {
                    listener.onScreenshotClicked(mMetaInfo.getSkinResources(), mScreenshots.keyAt(holder.getPosition()));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ScreenshotHolder holder, int position) {
        // The loading flag stops repeated decode requests while one is pending; until then the
        // view is bound with a null drawable at its final size.
        DrawableCacheRef ref = mScreenshots.valueAt(position);
        Drawable dr = BitmapCache.getDrawable(ref.cacheKey);
        if ((dr == null) && !ref.loading) {
            ref.loading = true;
            mImageLoader.startLoading(mScreenshots.keyAt(position), ref.sampleSize);
        }
        holder.bind(dr, ref.width, ref.height);
    }

    @Override
    public long getItemId(int position) {
        return mScreenshots.keyAt(position);
    }

    /**
     * The null check makes a second call do nothing.
     */
    void destroy() {
        if (mImageLoader != null) {
            mImageLoader.destroy();
            mImageLoader = null;
            mScreenshots.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Example: 1080×1920 at target height 480 gives 270×480; the area 2,073,600 divided by 1, 4
     * and 9 still exceeds 129,600, but divided by 16 it does not, so sampleSize ends at 4.
     */
    private boolean calculateSampleSize(int resource, DrawableCacheRef ref) {

        if ((ref.actualHeight > 0) && (ref.actualWidth > 0)) {
            ref.height = mTargetHeight;
            ref.width = (int) (ref.actualWidth * (mTargetHeight / (1.0f * ref.actualHeight)));
            ref.cacheKey = getCacheKey(resource, ref);

            // Images already within the target keep a sample size of 1 and are drawn larger.
            if ((ref.actualHeight > ref.height) || (ref.actualWidth > ref.width)) {
                final int area = ref.actualWidth * ref.actualHeight;
                final int targetArea = ref.width * ref.height;
                while (area / (ref.sampleSize * ref.sampleSize) > targetArea) {
                    ref.sampleSize++;
                }
            }
            return true;
        }
        return false;
    }

    private String getCacheKey(int resource, DrawableCacheRef ref) {
        // Key example: resource 0x7F020001 at 270×480 gives "screenshot:0x7F020001<270:480>"; the
        // English locale keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "screenshot:0x%08X<%d:%d>", resource, ref.width, ref.height);
    }

    interface OnScreenshotClickedListener {
        void onScreenshotClicked(Resources res, int resId);
    }

    /**
     * Class that holds cache key and measurement details for different {@link android.graphics.drawable.Drawable}'s sizes.
     */
    private static class DrawableCacheRef {
        /** Original image width. */
        int actualWidth = -1;
        /** Original image height. */
        int actualHeight = -1;
        /** The width to be used to load the image. */
        int width = -1;
        /** The height to be used to load the image. */
        int height = -1;
        /** The sample size to be used when loading the image. */
        int sampleSize = 1;
        /** The key where to look up the Drawable in {@link com.velnenor.runtimeskinning.common.util.BitmapCache}. */
        String cacheKey = null;
        /** Indication whether or not this Drawable is currently loading. */
        boolean loading = false;
    }
}
