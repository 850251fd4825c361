package com.velnenor.runtimeskinning;

import android.os.RemoteException;

/**
 * Collects the exception thrown by a method invoked through ReflectionUtils, so that the caller
 * can throw it again where it chooses.
 */
class ExceptionHandler {
    private Throwable mThrown;

    void onException(Throwable thrown) {
        mThrown = thrown;
    }

    /**
     * Throws the collected exception, if any: a RemoteException or an unchecked one as it is.
     */
    void reThrow() throws RemoteException {
        final Throwable thrown = mThrown;
        mThrown = null;
        if (thrown instanceof RemoteException) {
            throw (RemoteException) thrown;
        } else if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        } else if (thrown instanceof Error) {
            throw (Error) thrown;
        } else if (thrown != null) {
            throw new RuntimeException(thrown);
        }
    }
}
