/*
 * Verifies one package in the background. performVerification puts the package name into a
 * "package:" data URI, attaches an optional reply Intent as an extra and starts the guarded
 * service. onHandleIntentGuarded reads the name back, builds a fresh RuntimeSkinning and
 * SkinVerificationHelper for each intent, and sends the package either to skin verification or to
 * update verification. The reply is sent as a local broadcast whether or not verification
 * succeeds.
 */
package com.velnenor.runtimeskinning.verification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.common.util.UriUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * Service for verifying skin packages.
 */
public class SkinVerificationService extends ServiceGuard.GuardedIntentService {

    /**
     * Extra key shared by performVerification, which writes the reply Intent, and
     * onHandleIntentGuarded, which reads it.
     */
    private static final String EXTRA_RESPONSE = "response";

    public SkinVerificationService() {
        super(SkinVerificationService.class.getSimpleName());
    }

    /**
     * Trigger verification of a package.
     *
     * @param context A context.
     * @param packageName the packaged to verify.
     * @param response when the {@code packageName} has been handled, a local broadcast message
     *            will be sent with the {@code response} if it's not null.
     */
    public static void performVerification(final Context context, final String packageName,
            final Intent response) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }
        Intent verifyIntent = new Intent(context, SkinVerificationService.class);
        // The name travels as a "package:" URI so that UriUtil.getPackageName can recover it from
        // the intent data.
        verifyIntent.setData(Uri.parse("package:" + packageName));
        if (response != null) {
            verifyIntent.putExtra(EXTRA_RESPONSE, response);
        }
        ServiceGuard.startGuardedService(context, verifyIntent);
    }

    @Override
    protected void onHandleIntentGuarded(Intent intent) {
        // Read before the try block so the finally block can still send the reply when handling
        // fails or the name is empty.
        Intent response = (Intent) intent.getParcelableExtra(EXTRA_RESPONSE);

        try {
            String packageName = UriUtil.getPackageName(intent.getData());
            if (!TextUtils.isEmpty(packageName)) {
                RuntimeSkinning skinning = new RuntimeSkinning();
                SkinVerificationHelper verifier = new SkinVerificationHelper(this);
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                    // Skins are verified directly without forcing. Any other package goes through
                    // verifyPackageUpdate, which may verify the current skin again if this package
                    // has skin permissions.
                    if (skinning.isSkin(this, packageInfo)) {
                        verifier.verifySkin(packageName, false);
                    } else {
                        verifier.verifyPackageUpdate(packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Checked failures are only logged, so the reply broadcast below still goes
                    // out.
                    Log.w(Constants.TAG, "Error verifying " + packageName, e);
                } catch (RemoteException e) {
                    Log.w(Constants.TAG, "Error verifying " + packageName, e);
                } catch (InvocationTargetException e) {
                    Log.e(Constants.TAG,
                            "Unexpected exception caught verifying " + packageName, e);
                }
            }
        } finally {
            if (response != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(response);
            }
        }
    }
}
