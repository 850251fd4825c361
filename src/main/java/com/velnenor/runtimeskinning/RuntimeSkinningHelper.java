package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.Map;

/**
 * Base of RuntimeSkinning: the glue to the platform, and the skin queries that need no user.
 */
class RuntimeSkinningHelper {
    private static SkinGlue sPlatformGlue;

    private final SkinGlue mGlue;

    RuntimeSkinningHelper() {
        this(null);
    }

    RuntimeSkinningHelper(SkinGlue glue) {
        mGlue = glue;
    }

    /**
     * The glue given to the constructor, else the platform's, created once.
     */
    SkinGlue getSkinGlue(Context context) {
        if (mGlue != null) {
            return mGlue;
        }
        synchronized (RuntimeSkinningHelper.class) {
            if (sPlatformGlue == null) {
                sPlatformGlue = new SkinGlue21();
            }
            return sPlatformGlue;
        }
    }

    /**
     * Checks whether {@code pkg} defines at least one skin asset.
     *
     * @throws NullPointerException if any parameter is null.
     */
    public boolean isSkin(Context context, PackageInfo pkg) throws RemoteException {
        if (context == null || pkg == null) {
            throw new NullPointerException();
        }
        try {
            // Callers may pass a PackageInfo without meta-data, so the package is read again.
            final PackageInfo info = context.getPackageManager().getPackageInfo(pkg.packageName,
                    PackageManager.GET_META_DATA);
            final Map<String, RuntimeSkinInfo> skinInfo =
                    RuntimeSkinInfo21.parseRuntimeSkinInfo(context, info);
            return skinInfo != null && !skinInfo.isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The calling user's current skin, with application info and meta-data, or null for none.
     */
    public PackageInfo getCurrentSkin(Context context) throws RemoteException {
        if (context == null) {
            throw new NullPointerException();
        }
        final SkinGlue glue = getSkinGlue(context);
        return glue.getSkin(context, glue.myUserId(context));
    }
}
