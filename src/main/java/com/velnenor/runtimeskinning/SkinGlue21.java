/*
 * Implements SkinGlue on hidden per-user platform APIs: the current skin is a package name in a
 * per-user secure setting, written by setSkin and turned back into package info by getSkin.
 * Verification and the support check go through one RuntimeSkinVerification, while isTrusted and
 * isResourceOverlaid consult only the package manager and the resource table. getSkin re-reads the
 * setting on every call.
 */
package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.List;

/**
 * Keeps each user's current skin in the platform's per-user secure settings, so every app that
 * uses RuntimeSkinning sees the same skin.
 */
class SkinGlue21 implements SkinGlue {

    /** Secure setting holding the package name of the user's current skin. */
    private static final String CURRENT_SKIN = "com.velnenor.runtimeskinning.current_skin";

    /**
     * Lists a skin's overlay assets for isVerified and answers supportsInstallableSkins; held for
     * the glue's lifetime.
     */
    private final RuntimeSkinVerification mVerification = new RuntimeSkinVerification();

    @Override
    public int myUserId(Context context) {
        return UserHandle.myUserId();
    }

    @Override
    public PackageInfo getSkin(Context context, int userId) {
        final String packageName = Settings.Secure.getStringForUser(
                context.getContentResolver(), CURRENT_SKIN, userId);
        // An unset setting and an empty one both mean no skin.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            // Meta-data is requested because the SkinGlue contract promises it to callers of
            // getSkin.
            return context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A skin that was uninstalled reads as no skin.
            return null;
        }
    }

    @Override
    public void setSkin(Context context, PackageInfo skin, int userId) {
        // A null skin stores null, which getSkin reads back as no skin.
        Settings.Secure.putStringForUser(context.getContentResolver(), CURRENT_SKIN,
                skin == null ? null : skin.packageName, userId);
    }

    @Override
    public boolean isVerified(Context context, PackageInfo skin, int userId)
            throws RemoteException {
        final List<RuntimeSkinVerification.Overlay> overlays =
                mVerification.getAllOverlayAssets(context, skin);
        // A skin with no overlay assets is never verified, so an empty list cannot pass the loop
        // below vacuously.
        if (overlays.isEmpty()) {
            return false;
        }
        for (RuntimeSkinVerification.Overlay overlay : overlays) {
            // Every overlay must be verified or trusted: with two overlays, one verified and one
            // neither, the skin fails.
            if (!overlay.isVerified() && !overlay.isTrusted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTrusted(Context context, PackageInfo skin, int userId) {
        // The rule of VerificationGlue21: a system app, or signed like "android".
        final PackageManager pm = context.getPackageManager();
        try {
            final ApplicationInfo info = pm.getApplicationInfo(skin.packageName, 0);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return pm.checkSignatures("android", skin.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    @Override
    public boolean isResourceOverlaid(Context context, Resources res, int referenceResId,
            int resId) {
        // An overlaid value comes from the skin's asset path, not from the package's own.
        final TypedValue reference = new TypedValue();
        final TypedValue value = new TypedValue();
        // Both lookups resolve references, so each TypedValue holds the final value and the cookie
        // of the asset path that supplied it; equal cookies mean the same source.
        res.getValue(referenceResId, reference, true);
        res.getValue(resId, value, true);
        return reference.assetCookie != value.assetCookie;
    }

    @Override
    public boolean supportsInstallableSkins(Context context) {
        try {
            // A failure reaching the platform counts as no support instead of reaching the caller.
            return mVerification.supportsRuntimeSkinVerification(context);
        } catch (RemoteException e) {
            return false;
        }
    }
}
