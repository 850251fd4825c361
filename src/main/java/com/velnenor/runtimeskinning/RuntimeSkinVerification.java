package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.SparseIntArray;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This class can be used to give applications access to assets from an
 * overlaying runtime skin, and to mark overlays as verified.
 * <p>
 * The work is delegated to the first applicable {@link VerificationGlue};
 * if none applies, a disabled implementation is used.
 */
public class RuntimeSkinVerification {
    /**
     * Represents an overlay APK defined by a runtime skin.
     */
    public static interface Overlay {
        /** Path to the APK within the skin. */
        String getAssetPath();

        /** Path where the APK was found. */
        String getAssetScanPath();

        /** Digest of the APK file. */
        String getDigest();

        /** Resource ID mapping of the overlay. */
        SparseIntArray getResourceMap();

        /** Package name of the skin that defined the overlay. */
        String getSkinPackageName();

        /** Package name of the target APK. */
        String getTargetPackageName();

        /** Returns true if the APK is trusted. */
        boolean isTrusted();

        /** Returns true if the APK is verified. */
        boolean isVerified();

        /**
         * Controls whether the contents of this {@link Overlay} should be
         * considered verified or not.
         *
         * @param verified true if the contents of the APK should be considered
         *        verified by the application.
         * @throws IllegalArgumentException if the value can't be applied.
         *
         * @see #isVerified()
         */
        void setVerified(boolean verified) throws IllegalArgumentException;
    }

    /**
     * Gives access to the contents of an overlay APK.
     */
    public static interface OverlayAsset extends Closeable {
        /** Retrieves file with file path {@code path} from this collection. */
        AssetFile getFile(String path) throws IOException;

        /** Retrieves the resources of this collection. */
        Resources getResources() throws IOException;

        /** Retrieves the APK backing this collection. */
        InputStream getStream() throws IOException;
    }

    /**
     * Checked in this order. The first one whose isApplicable returns true is used and then kept
     * by getGlue.
     */
    private static final VerificationGlue[] IMPLEMENTATIONS = {
            new VerificationGlue21()
    };

    /**
     * Set once to the first applicable implementation and kept for the life of this object. It
     * stays null while none applies.
     */
    private VerificationGlue mGlue;

    /**
     * Checks whether the current device supports runtime skin verification.
     *
     * @param context the current {@link Context} object.
     * @return <code>true</code> if the current Android device supports
     * runtime skin verification, else <code>false</code>
     * @throws NullPointerException if <code>context</code> is null
     * @throws RemoteException if an exception is thrown while communicating with
     * system.
     */
    public boolean supportsRuntimeSkinVerification(Context context)
            throws RemoteException {
        // Arguments are checked before any glue is chosen, so a null fails even when verification
        // is disabled.
        if (context == null) {
            throw new NullPointerException("Parameter must not be null");
        }
        return getGlue(context).supportsRuntimeSkinVerification(context);
    }

    /**
     * Retrieves a list of all APK's used as part of the given runtime skin.
     *
     * @param context the {@link Context} object representing your app.
     * @param skinPackage a {@link PackageInfo} instance describing the
     *        runtime skin package.
     *
     * @return a {@link List} of {@link Overlay} objects describing all APKs
     *         used as part of the runtime skin.
     *
     * @throws RemoteException if an exception is thrown while communication
     *         with system.
     * @throws NullPointerException if any parameter is null.
     *
     */
    public List<Overlay> getAllOverlayAssets(Context context,
            PackageInfo skinPackage) throws RemoteException {
        if (context == null || skinPackage == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        return getGlue(context).getAllOverlayAssets(context, skinPackage);
    }

    /**
     * Retrieves the {@link Resources} of the given overlay.
     *
     * @param context the {@link Context} object representing your app.
     * @param overlay an {@link Overlay} object describing an APK in the
     *      runtime skin.
     * @return a {@link Resources} object for the overlay, or null if no
     *      overlay asset is available.
     *
     * @throws RemoteException thrown if an exception is thrown while
     *      communicating with the system.
     * @throws NullPointerException if any parameter is null.
     * @throws IOException if the resources can't be read.
     */
    public Resources getOverlayResources(Context context, Overlay overlay)
            throws RemoteException, IOException {
        if (context == null || overlay == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        // A null asset from the glue maps to a null result rather than an exception.
        final OverlayAsset asset = getGlue(context).getOverlayAsset(context, overlay);
        return (asset == null) ? null : asset.getResources();
    }

    /**
     * Retrieves raw access to the assets of the given overlay.
     *
     * @param context the {@link Context} object representing your app.
     * @param overlay an {@link Overlay} object describing an APK in the
     *      runtime skin.
     * @return an {@link OverlayAsset} for the overlay, or null.
     *
     * @throws RemoteException thrown if an exception is thrown while
     *         communicating with system.
     * @throws NullPointerException if any parameter is null.
     */
    public OverlayAsset getOverlayAsset(Context context, Overlay overlay)
            throws RemoteException {
        if (context == null || overlay == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        return getGlue(context).getOverlayAsset(context, overlay);
    }

    /**
     * Removes all manually verified overlay assets that were added with
     * setVerifiedOverlayAssets(Context, PackageInfo, List)
     */
    public boolean clearAllVerifiedOverlayAssets(Context context, PackageInfo skinPackage)
            throws RemoteException {
        if (context == null || skinPackage == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        return getGlue(context).clearAllVerifiedOverlayAssets(context, skinPackage);
    }

    /**
     * Manually sets which overlay assets are verified by the application.
     *
     * @param context the {@link Context} object for the calling application.
     * @param skinPackage a {@link PackageInfo} object describing the runtime
     *        skin package to which the list of verified overlay assets should
     *        be applied.
     * @param verifiedAssets a {@link List} of {@link Overlay} objects that are
     *        considered verified by the calling application.
     * @return true if the operation succeeded.
     * @throws RemoteException if an exception is thrown while communicating
     *         with the system.
     * @throws NullPointerException if any parameter is null.
     * @see #getAllOverlayAssets(Context, PackageInfo)
     * @see Overlay#setVerified(boolean)
     */
    public boolean setVerifiedOverlayAssets(Context context, PackageInfo skinPackage,
            List<Overlay> verifiedAssets) throws RemoteException {
        if (context == null || skinPackage == null || verifiedAssets == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        return getGlue(context).setVerifiedOverlayAssets(context, skinPackage, verifiedAssets);
    }

    /**
     * The implementation is chosen with the first context that finds one applicable, and later
     * calls reuse it whatever context they pass. When none applies, DISABLED is returned but not
     * stored, so isApplicable is asked again on the next call.
     */
    private VerificationGlue getGlue(Context context) {
        if (mGlue == null) {
            for (final VerificationGlue impl : IMPLEMENTATIONS) {
                if (impl.isApplicable(context)) {
                    mGlue = impl;
                    break;
                }
            }
        }
        return (mGlue != null) ? mGlue : VerificationGlue.DISABLED;
    }
}
