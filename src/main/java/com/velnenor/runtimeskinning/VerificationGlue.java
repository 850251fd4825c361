package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

/**
 * Bridge between skin verification and the platform package manager. Methods that reach the
 * package manager service declare RemoteException.
 */
interface VerificationGlue {
    boolean isApplicable(Context context);

    boolean supportsRuntimeSkinVerification(Context context) throws RemoteException;

    /**
     * Get a list of all overlays (enabled and disabled).
     */
    List<RuntimeSkinVerification.Overlay> getAllOverlayAssets(Context context,
            PackageInfo skinPackage) throws RemoteException;

    /**
     * Gets an OverlayAsset for an overlay.
     * @return Returns the OverlayAsset that can be used to access a skins asset.
     * It is the callers responsibility to close the returned OverlayAsset
     */
    RuntimeSkinVerification.OverlayAsset getOverlayAsset(Context context,
            RuntimeSkinVerification.Overlay overlay) throws RemoteException;

    boolean clearAllVerifiedOverlayAssets(Context context,
            PackageInfo skinPackage) throws RemoteException;

    /**
     * Stores the verification information of all overlays in the list.
     */
    boolean setVerifiedOverlayAssets(Context context, PackageInfo skinPackage,
            List<RuntimeSkinVerification.Overlay> list) throws RemoteException;

    /**
     * Used when the platform has no overlay verification. Every query reports unsupported, lists
     * are empty, and writes report failure by returning false.
     */
    final class GlueStub implements VerificationGlue {

        @Override
        public boolean isApplicable(Context context) {
            return false;
        }

        @Override
        public boolean supportsRuntimeSkinVerification(Context context) {
            return false;
        }

        @Override
        public List<RuntimeSkinVerification.Overlay> getAllOverlayAssets(Context context,
                PackageInfo skinPackage) {
            return Collections.emptyList();
        }

        @Override
        public RuntimeSkinVerification.OverlayAsset getOverlayAsset(Context context,
                RuntimeSkinVerification.Overlay overlay) {
            // Callers must handle null here, since there is no asset to open or close.
            return null;
        }

        @Override
        public boolean clearAllVerifiedOverlayAssets(Context context,
                PackageInfo skinPackage) {
            return false;
        }

        @Override
        public boolean setVerifiedOverlayAssets(Context context, PackageInfo skinPackage,
                List<RuntimeSkinVerification.Overlay> list) {
            return false;
        }

    }

    /**
     * One shared instance is enough because the stub keeps no state.
     */
    VerificationGlue DISABLED = new GlueStub();
}
