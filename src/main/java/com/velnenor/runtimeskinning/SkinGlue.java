package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;

/**
 * Bridge between RuntimeSkinning and the platform that keeps each user's current skin. Methods
 * that reach the platform declare RemoteException.
 */
interface SkinGlue {
    int myUserId(Context context);

    /**
     * The user's current skin, with application info and meta-data, or null for none.
     */
    PackageInfo getSkin(Context context, int userId) throws RemoteException;

    /**
     * Sets the user's current skin; null resets to no skin.
     */
    void setSkin(Context context, PackageInfo skin, int userId) throws RemoteException;

    boolean isVerified(Context context, PackageInfo skin, int userId) throws RemoteException;

    boolean isTrusted(Context context, PackageInfo skin, int userId) throws RemoteException;

    boolean isResourceOverlaid(Context context, Resources res, int referenceResId, int resId)
            throws RemoteException;

    boolean supportsInstallableSkins(Context context);
}
