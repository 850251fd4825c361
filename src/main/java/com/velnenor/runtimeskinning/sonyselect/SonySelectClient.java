package com.velnenor.runtimeskinning.sonyselect;

import com.android.volley.toolbox.ImageLoader;

/**
 * Skin Library clients obtain an instance of this class to get in touch with Sony Select and
 * download themes.
 *
 * Implementations of this interface are expected
 * <ul>
 *     <li>to retry requests that might possibly succeed</li>
 *     <li>to not retry requests which cannot succeed without user interaction</li>
 *     <li>to hold image data in a local cache</li>
 *     <li>to make efforts to run requests in a background thread and deliver the result to
 *     listeners in the UI thread</li>
 * </ul>
 */
public interface SonySelectClient {

    /**
     * Start loading the theme categories and their items.
     *
     * @param listener Listener notified when loading finishes or fails
     * @return an integer ID so that the requester can cancel this specific request later, if they
     *   know it won't be an issue for any other requesters.
     */
    int startLoading(LoaderListener listener);

    /**
     * Cancel a loading which is in process due to request id.
     *
     * @param requestId ID returned by startLoading
     */
    void cancelLoading(int requestId);

    /**
     * Obtain an ImageLoader for loading icons.
     *
     * @return The image loader
     */
    ImageLoader getImageLoader();

    /**
     * Callback interface for observing the lifecycle status of the loading instance
     */
    public interface LoaderListener {

        /**
         * This request has finished successfully.
         *
         * @param result The result of the loading operation, containing the finished categories
         */
        void onFinished(final SonySelectResult result);

        /**
         * This request could not be completed and will not be retried.
         *
         * @param exception The reason for the failure
         */
        void onError(final BaseException exception);
    }

}
