package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;

/**
 * Provides methods to ease runtime skinning application development.
 * <p>
 * Using methods on this class, it is possible to
 * <ul>
 * <li> Query whether a given skin is verified and/or trusted
 * <li> Query whether a given resource is overlaid
 * <li> Change the current skin, directly or via an Intent.
 * </ul>
 */
public class RuntimeSkinning extends RuntimeSkinningHelper {

    /**
     * Flag for {@link #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)}
     * indicating that the wallpaper will be kept after a change of skin.
     * @see #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)
     * @hide
     */
    public static final int FLAG_KEEP_WALLPAPER = 0x00000002;

    /**
     * Flag for {@link #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)}
     * indicating that a live wallpaper will be used.
     * @see #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)
     */
    public static final int FLAG_USE_LIVE_WALLPAPER = 0x00000004;

    /**
     * Flag for {@link #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)}
     * indicating that a static wallpaper will be used.
     *
     * @see #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)
     * @hide
     */
    public static final int FLAG_USE_STATIC_WALLPAPER = 0x00000008;

    /**
     * Flag for {@link #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)}
     * indicating that this is an initial setup of skin.
     *
     * @see #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)
     * @hide
     */
    public static final int FLAG_INITIAL_SETUP = 0x00010000;

    /**
     * Permission required to receive the
     * "com.velnenor.runtimeskinning.intent.SKIN_CHANGED" broadcast.
     */
    public static final String PERMISSION_RECEIVE_SKIN_CHANGED =
            "com.velnenor.runtimeskinning.permission.RECEIVE_SKIN_CHANGED";

    /**
     * Flag to hide the Runtime Skinning UI when setting current skin with {@link
     * #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)}.
     * @hide
     */
    public static final int FLAG_DO_NOT_SHOW_UI = 0x00000001;

    /**
     * Default constructor.
     */
    public RuntimeSkinning() {
    }

    /**
     * @hide
     */
    RuntimeSkinning(SkinGlue glue) {
        super(glue);
    }

    /**
     * Checks whether an installed {@code runtimeSkinPackage} has been verified
     * for the calling user.
     *
     * @param context the {@link Context} object for the calling application.
     * @param runtimeSkinPackage a {@link PackageInfo} object describing the
     *        runtime skin package to be checked.
     * @return true if the runtime skin is verified.
     * @throws RemoteException if an exception is thrown while communicating
     *         with the system.
     * @throws NullPointerException if any parameter is null.
     */
    public boolean isVerified(Context context, PackageInfo runtimeSkinPackage)
            throws RemoteException, NullPointerException {
        // Arguments are checked before a glue is looked up.
        if (context == null || runtimeSkinPackage == null) {
            throw new NullPointerException();
        }
        // The check applies to the user returned by glue.myUserId; the caller cannot name another
        // user.
        final SkinGlue glue = getSkinGlue(context);
        return glue.isVerified(context, runtimeSkinPackage, glue.myUserId(context));
    }

    /**
     * Checks whether an installed {@code runtimeSkinPackage} is trusted for
     * the calling user.
     *
     * @param context the {@link Context} object for the calling application.
     * @param runtimeSkinPackage a {@link PackageInfo} object describing the
     *        runtime skin package to be checked.
     * @return true if the runtime skin is trusted.
     * @throws RemoteException if an exception is thrown while communicating
     *         with the system.
     * @throws NullPointerException if any parameter is null.
     *
     * @see #isVerified(Context, PackageInfo)
     */
    public boolean isTrusted(final Context context, final PackageInfo runtimeSkinPackage)
            throws RemoteException, NullPointerException {
        if (context == null || runtimeSkinPackage == null) {
            throw new NullPointerException();
        }
        final SkinGlue glue = getSkinGlue(context);
        // Trust is checked for the calling user only, as with isVerified.
        return glue.isTrusted(context, runtimeSkinPackage, glue.myUserId(context));
    }

    /**
     * Checks whether the specified resource is currently overlaid.
     *
     * @param context the {@link Context} object for the calling application.
     * @param res the {@link Resources} object, with the original resource.
     * @param referenceResId a reference resource id from the same package as
     *        {@code resId}.
     * @param resId the resource id to check.
     * @return true if the resource is overlaid.
     * @throws RemoteException if an exception occurs when communicating with
     *         the system.
     * @throws NullPointerException if {@code context} or {@code res} is null.
     * @throws IllegalArgumentException if {@code referenceResId} or {@code resId}
     *         is zero, or the two ids belong to different packages.
     */
    public boolean isResourceOverlaid(Context context, Resources res, int referenceResId, int resId)
            throws RemoteException, NullPointerException, IllegalArgumentException {
        // Null and zero arguments are rejected before any glue is looked up.
        if (context == null || res == null) {
            throw new NullPointerException();
        }
        // the top byte of a resource id is its package id
        if (referenceResId == 0 || resId == 0 || (0xFF000000 & referenceResId) != (0xFF000000 & resId)) {
            // Example: 0x7F010001 and 0x01040000 differ in the top byte, so they are rejected.
            // 0x7F010001 with 0x7F020005 passes.
            throw new IllegalArgumentException();
        }
        final SkinGlue glue = getSkinGlue(context);
        return glue.isResourceOverlaid(context, res, referenceResId, resId);
    }

    /**
     * Sets the current skin for the calling user of the system.
     *
     * @param context the {@link Context} object for the calling application.
     * @param newSkin a {@link PackageInfo} instance describing the runtime skin
     *        to apply, or null to reset to no skin.
     * @throws IllegalArgumentException if {@code newSkin} is not a valid
     *        runtime skin package.
     * @throws RemoteException if an exception occurred while communicating
     *         with the system.
     * @throws NullPointerException if {@code context} is null.
     * @throws SecurityException if the caller is not allowed to change the skin.
     */
    public void setCurrentSkin(Context context, PackageInfo newSkin)
            throws RemoteException, IllegalArgumentException, NullPointerException,
            SecurityException {
        if (context == null) {
            throw new NullPointerException();
        }
        // A null newSkin skips the skin check and is passed to the glue as is, meaning reset to no
        // skin.
        if (newSkin != null) {
            if (!isSkin(context, newSkin)) {
                throw new IllegalArgumentException("Not a valid runtime skin");
            }
        }
        final SkinGlue glue = getSkinGlue(context);
        // The skin is set for the user returned by glue.myUserId, never for another user.
        glue.setSkin(context, newSkin, glue.myUserId(context));
    }

    /**
     * Creates an Intent for changing the current skin.
     * <p>
     * The Intent should be started using {@link Context#startActivity(Intent)}.
     *
     * @param context the Context object for the calling application.
     * @param runtimeSkinPackage a {@link PackageInfo} instance describing the
     *        runtime skin to apply.
     * @param showUI if set to false, {@link #FLAG_DO_NOT_SHOW_UI} is used so
     *        that the Runtime Skinning UI is not shown.
     * @return an Intent for changing the current skin.
     * @throws RemoteException if an exception occurs while communicating with
     *         the system.
     * @throws NullPointerException if any parameter is null.
     * @throws IllegalArgumentException if {@code runtimeSkinPackage} is not a
     *         valid runtime skin.
     *
     * @see #newChangeCurrentSkinAndResourcesIntent(Context, PackageInfo, int)
     */
    public Intent newChangeCurrentSkinAndResourcesIntent(Context context,
            PackageInfo runtimeSkinPackage, boolean showUI) throws RemoteException,
            NullPointerException, IllegalArgumentException {
        // showUI true maps to 0, so no flag is set. False maps to exactly FLAG_DO_NOT_SHOW_UI, so
        // other flags cannot be combined through this overload.
        return newChangeCurrentSkinAndResourcesIntent(context, runtimeSkinPackage, showUI
                ? 0 : FLAG_DO_NOT_SHOW_UI);
    }

    /**
     * Creates an Intent for changing the current skin.
     * <p>
     * The Intent should be started using {@link Context#startActivity(Intent)}.
     *
     * @param context the Context object for the calling application.
     * @param runtimeSkinPackage a {@link PackageInfo} instance describing the
     *        runtime skin to apply.
     * @param options a number of FLAG_* constants.
     * @return an Intent for changing the current skin.
     * @throws RemoteException if an exception occurs while communicating with
     *         the system.
     * @throws NullPointerException if any parameter is null.
     * @throws IllegalArgumentException if {@code runtimeSkinPackage} is not a
     *         valid runtime skin.
     */
    public Intent newChangeCurrentSkinAndResourcesIntent(Context context,
            PackageInfo runtimeSkinPackage, int options) throws RemoteException,
            NullPointerException, IllegalArgumentException {
        // Unlike setCurrentSkin, a null package is not accepted here.
        if (context == null || runtimeSkinPackage == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        // The skin is checked when the Intent is built, not when it is started.
        if (!isSkin(context, runtimeSkinPackage)) {
            throw new IllegalArgumentException("Not a valid runtime skin");
        }
        // options are passed on unchecked. The FLAG_* values are distinct bits meant to be
        // combined with |; for example, FLAG_DO_NOT_SHOW_UI | FLAG_USE_LIVE_WALLPAPER is 0x5.
        return RuntimeSkinningUtil.newChangeCurrentSkinAndResourcesIntent(context,
                                                                          runtimeSkinPackage,
                                                                          options);
    }

    /**
     * Creates an intent for dispatching the "skin changed" broadcast,
     * carrying {@code flags}.
     */
    public Intent newSkinChangedIntent(int flags) {
        // The Intent is only built here, not sent. flags is copied unchanged into an int extra.
        final Intent intent = new Intent("com.velnenor.runtimeskinning.intent.SKIN_CHANGED");
        intent.putExtra("com.velnenor.runtimeskinning.flags", flags);
        return intent;
    }

    /**
     * @see SkinGlue#supportsInstallableSkins(Context)
     * @hide
     */
    public boolean supportsInstallableSkins(Context context) throws NullPointerException {
        // Unlike the other skin methods here, this one declares no RemoteException.
        if (context == null) {
            throw new NullPointerException();
        }
        final SkinGlue glue = getSkinGlue(context);
        return glue.supportsInstallableSkins(context);
    }
}
