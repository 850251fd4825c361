package com.velnenor.runtimeskinning.verification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.verification.permissions.SkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.permissions.xml.XmlSkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.res.stream.jasset.JAssetResourceDecoderFactory;
import com.velnenor.runtimeskinning.verification.res.stream.jasset.JAssetResourceQualifierFactory;
import com.velnenor.runtimeskinning.verification.util.BlockingTaskQueue;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

/**
 * Helper for verifying skin packages.
 */
public class SkinVerificationHelper {

    /**
     * Static, so every helper in the process shares one queue, keyed by package name.
     */
    private static final BlockingTaskQueue<String, String> sTaskQueue =
            new BlockingTaskQueue<String, String>();

    private final Context mContext;

    private RuntimeSkinning mSkinning;
    private SkinVerifier mVerifier;
    private SkinPermissionsFactory mPermissionsFactory;

    /**
     * Creates a new SkinVerificationHelper instance configured to use the built in verifier.
     *
     * @param context A context.
     */
    public SkinVerificationHelper(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        SkinPermissionsFactory permissionFactory = new XmlSkinPermissionsFactory(
                new JAssetResourceQualifierFactory(),
                context.getResources().getBoolean(R.bool.config_read_external_permissions));
        RuntimeSkinning skinning = new RuntimeSkinning();
        SkinVerifier verifier = new SkinVerifier(context,
                new JAssetResourceDecoderFactory(),
                permissionFactory, new RuntimeSkinVerification(), skinning);
        // Keeps checking after the first error instead of stopping there.
        verifier.setBreakOnError(false);

        // Assigned through the same setters that can replace these collaborators afterwards.
        setRuntimeSkinning(skinning);
        setPermissionFactory(permissionFactory);
        setVerifier(verifier);
    }

    /**
     * Verify an updated package if it has the necessary permissions to be a skin.
     *
     * @param packageName the packaged to verify.
     *
     * @throws PackageManager.NameNotFoundException if packageName can't be found on device.
     * @throws RemoteException if there was communication problems with remote services.
     * @throws InvocationTargetException if an unexpected exception occurs.
     */
    public void verifyPackageUpdate(final String packageName)
            throws PackageManager.NameNotFoundException, RemoteException,
            InvocationTargetException {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }
        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_META_DATA);
        // An updated skin is checked itself. Any other package may hold permissions the current
        // skin relies on.
        if (mSkinning.isSkin(mContext, packageInfo)) {
            // Trusted or already verified skins are skipped; this path never forces a new
            // verification.
            if (!mSkinning.isTrusted(mContext, packageInfo)
                    && !mSkinning.isVerified(mContext, packageInfo)) {
                verifySkin(packageInfo.packageName, false);
            }
        } else {
            PackageInfo skinPackage = mSkinning.getCurrentSkin(mContext);
            // Null when no skin is applied. Only an untrusted current skin is re-verified, and
            // only when the updated package holds skin permissions.
            if (skinPackage != null && !mSkinning.isTrusted(mContext, skinPackage) &&
                    mPermissionsFactory.hasSkinPermissions(mContext, packageInfo.packageName)) {
                verifySkin(skinPackage.packageName, false);
            }
        }
    }

    /**
     * Verify a skin package.
     *
     * @param packageName the package to verify.
     * @param forceVerification true to force the verification of the package.
     *
     * @throws IllegalArgumentException if packageName is null or empty.
     * @throws PackageManager.NameNotFoundException if packageName can't be found on device.
     * @throws RemoteException if there was communication problems with remote services.
     * @throws InvocationTargetException if an unexpected exception occurs.
     */
    public void verifySkin(final String packageName, final boolean forceVerification)
            throws PackageManager.NameNotFoundException, RemoteException,
            InvocationTargetException {

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }

        try {
            // Runs the verification through the shared queue under packageName; the returned name
            // is not used.
            sTaskQueue.getResult(packageName, new Callable<String>() {

                @Override
                public String call() throws Exception {
                    boolean result = mVerifier.verifyRuntimeSkin(packageName, forceVerification);
                    // A failed verification is only logged, so the caller gets no exception for
                    // it.
                    if (!result) {
                        Log.w(Constants.TAG, "Could not verify " + packageName);
                    }
                    return packageName;
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            // The specific catches must stay before the general one, or these checked types would
            // be wrapped too.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, including ones raised by the queue, is wrapped so callers handle
            // one checked type.
            Log.e(Constants.TAG,
                    "Error verifying, " + packageName + ", caught an unexpected exception", e);
            throw new InvocationTargetException(e);
        }
    }

    void setRuntimeSkinning(RuntimeSkinning skinning) {
        mSkinning = skinning;
    }

    void setPermissionFactory(SkinPermissionsFactory permissionsFactory) {
        mPermissionsFactory = permissionsFactory;
    }

    void setVerifier(SkinVerifier verifier) {
        mVerifier = verifier;
    }
}
