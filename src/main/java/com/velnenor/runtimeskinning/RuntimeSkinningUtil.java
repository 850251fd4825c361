package com.velnenor.runtimeskinning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.velnenor.runtimeskinning.common.util.UriUtil;

/**
 * Builds the intents that ask the theme manager to change the current skin.
 */
final class RuntimeSkinningUtil {
    /** The package of the theme manager app. */
    private static final String PICKER_PACKAGE = "com.velnenor.runtimeskinning.core";

    private static final String PREVIEW_ACTIVITY =
            "com.velnenor.runtimeskinning.picker.preview.SkinPreviewActivity";

    private static final String EXTRA_FLAGS = "com.velnenor.runtimeskinning.flags";

    private RuntimeSkinningUtil() {
    }

    /**
     * An intent for the theme manager's SkinPreviewActivity, with the skin as package: data and
     * the options as the flags extra.
     */
    static Intent newChangeCurrentSkinAndResourcesIntent(Context context, PackageInfo skin,
            int options) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(PICKER_PACKAGE, PREVIEW_ACTIVITY));
        intent.setData(UriUtil.getPackageUri(skin.packageName));
        intent.putExtra(EXTRA_FLAGS, options);
        return intent;
    }
}
