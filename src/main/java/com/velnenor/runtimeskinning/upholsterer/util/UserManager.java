package com.velnenor.runtimeskinning.upholsterer.util;

import android.os.Build;
import android.os.UserHandle;

/**
 * Utility class for interacting with the Android users.
 */
public class UserManager {

    /**
     * Check if device's owner is currently running.
     *
     * @return {@code true} if device owner is current user or this method is executed on API less
     *          than 17, otherwise {@code false}.
     */
    public boolean isOwner() {
        // The short-circuit keeps the UserHandle call from running below API 17, where every
        // caller counts as the owner.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                UserHandle.myUserId() == UserHandle.USER_OWNER;
    }
}
