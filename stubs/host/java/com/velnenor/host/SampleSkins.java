/*
 * Host stand-in: installs the sample packages of stubs/skins, packaged into target/skins by
 * build/aapt.sh, into Robolectric's package manager, as the platform installs other apps.
 */
package com.velnenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public final class SampleSkins {
    /** Preinstalled skin, with a lock-screen wallpaper. */
    public static final String BLUE = "com.velnenor.skin.blue";
    /** Downloaded skin. */
    public static final String GREEN = "com.velnenor.skin.green";
    /** Downloaded skin with a market link, a banner and screenshots. */
    public static final String RED = "com.velnenor.skin.red";
    /** An ordinary app, not a skin. */
    public static final String PLAIN = "com.velnenor.plain";

    /** The uid the next newly installed package gets. */
    private static int sNextUid = Process.FIRST_APPLICATION_UID + 100;

    private SampleSkins() {
    }

    /** Installs every sample package; the blue skin as a system app. */
    public static void installAll() {
        install("blue", ApplicationInfo.FLAG_SYSTEM);
        install("green", 0);
        install("red", 0);
        install("plain", 0);
    }

    /**
     * Installs target/skins/NAME.apk with the given extra application flags and returns what the
     * package manager now holds of it.
     */
    public static PackageInfo install(String name, int flags) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String apk = new File("target/skins/" + name + ".apk").getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(apk,
                PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        if (info == null) {
            throw new IllegalStateException("Cannot read " + apk);
        }
        if (info.requestedPermissions != null) {
            // the platform grants what a package asks for at install time
            info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
            java.util.Arrays.fill(info.requestedPermissionsFlags,
                    PackageInfo.REQUESTED_PERMISSION_GRANTED);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk);
        Resources resources = new Resources(assets, context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
        ApplicationInfo app = info.applicationInfo;
        app.flags |= flags;
        app.sourceDir = apk;
        app.publicSourceDir = apk;
        // each package has a uid of its own, kept when it is updated
        try {
            app.uid = pm.getApplicationInfo(info.packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            app.uid = sNextUid++;
        }
        if (app.labelRes != 0) {
            app.nonLocalizedLabel = resources.getText(app.labelRes);
        }
        ShadowPackageManager shadow = shadowOf(pm);
        shadow.installPackage(info);
        ShadowPackageManager.resources.put(info.packageName, resources);
        try {
            return pm.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
