package com.velnenor.runtimeskinning.picker.util;

/**
 * Implement to receive results asynchronously.
 */
public interface OnResultListener<ResultType> {
    /**
     * Invoked with the result of an execution.
     *
     * @param result The result of the single execution.
     */
    void onResult(ResultType result);
}
