/*
 * On a platform upgrade, rechecks the current skin: when it is not trusted, verification runs, and
 * in every case where a current skin exists it is set again. A RuntimeException from this work
 * disables the receiver component, while checked errors are only logged.
 */
package com.velnenor.runtimeskinning.upholsterer;

import static com.velnenor.runtimeskinning.upholsterer.Constants.TAG;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.verification.SkinVerificationHelper;

import java.lang.reflect.InvocationTargetException;

/**
 * Handles a platform upgrade: verifies the current skin if it is no longer trusted and
 * resets it.
 */
public class PreBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onUpgrade(context);
        } catch (RuntimeException e) {
            Log.w(TAG, "Upgrade failed", e);
            // Disabling with DONT_KILL_APP stops later broadcasts from reaching this receiver
            // without stopping the running app.
            ComponentName component = new ComponentName(context, getClass());
            context.getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    private void onUpgrade(Context context) {
        Log.i(TAG, "Platform upgraded, updating runtime skin settings");
        RuntimeSkinning rs = new RuntimeSkinning();
        try {
            PackageInfo info = rs.getCurrentSkin(context);
            // With no current skin, nothing is verified or reset.
            if (info != null) {
                try {
                    if (!rs.isTrusted(context, info)) {
                        Log.i(TAG, "Triggering runtime skin verification of " + info.packageName);
                        SkinVerificationHelper svh = new SkinVerificationHelper(context);
                        svh.verifySkin(info.packageName, false);
                    }
                } finally {
                    // The reset sits in finally, so it runs even when the trust check or
                    // verification throws, before the outer catch logs the error.
                    Log.i(TAG, "Resetting runtime skin, " + info.packageName);
                    rs.setCurrentSkin(context, info);
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Error verifying current skin", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error verifying current skin", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unexpected exception caught from verifier", e);
        }
    }
}
