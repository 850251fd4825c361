/*
 * Holds the names of two custom permissions, one for receiving and one for sending skin-changed
 * notifications, so code can refer to them by constant.
 */
package com.velnenor.runtimeskinning.core;

/**
 * Static references to permissions used in this library.
 */
public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_SKIN_CHANGED =
                "com.velnenor.runtimeskinning.permission.RECEIVE_SKIN_CHANGED";
        public static final String SEND_SKIN_CHANGED =
                "com.velnenor.runtimeskinning.permission.SEND_SKIN_CHANGED";
    }
}
