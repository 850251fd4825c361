package com.velnenor.runtimeskinning.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public final class MainThreadHelper {
    private MainThreadHelper() {
    }

    /**
     * Runs the runnable now when called on the main thread, else posts it to the main looper.
     */
    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
