/*
 * Host stand-in for the platform's runtime-skin verification store, which VerificationGlue21
 * reaches through hidden members that the host lacks (IPackageManager's
 * get/setRuntimeSkinVerificationInfo, AssetManager.scanRuntimeSkinResources and
 * android.content.pm.RuntimeSkinVerificationInfo). It lists a skin's overlays from its runtime
 * skin information, extracts each into target/app-skin/<skin>/ as the platform does, keeps each
 * overlay's verified flag and digest for each skin, and maps an overlay's resources to its
 * target's by type and name. The app's own Overlay21 wraps what it lists, and the app's own
 * OverlayAsset21 reads the overlay files. install() puts it in place of VerificationGlue21.
 */
package com.velnenor.runtimeskinning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.SparseIntArray;

import com.velnenor.runtimeskinning.RuntimeSkinVerification.Overlay;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VerificationStoreStandIn extends VerificationGlue21 {
    /** Where the platform puts the overlays it extracts from skins. */
    private static final File SCAN_DIRECTORY = new File("target/app-skin");

    /** The platform's RuntimeSkinVerificationInfo: what it keeps of one overlay. */
    static final class Info {
        boolean verified;
        final String digest;

        Info(boolean verified, String digest) {
            this.verified = verified;
            this.digest = digest;
        }
    }

    /** The stored infos: skin package, then asset path. */
    private final Map<String, Map<String, Info>> mStore = new HashMap<>();

    private Context mContext;

    private VerificationStoreStandIn() throws ReflectiveOperationException {
        // the app's Overlay21 reads and sets the verified flag of the info it wraps
        Field verified = VerificationGlue21.class.getDeclaredField("mFieldVerified");
        verified.setAccessible(true);
        verified.set(this, ReflectionUtils.getFieldAccessor(Info.class, "verified", boolean.class,
                Boolean.class));
    }

    /**
     * Installs an empty store as the glue of RuntimeSkinVerification, and the platform package
     * "android" that the overlays target.
     */
    public static void install() throws ReflectiveOperationException {
        Field implementations = RuntimeSkinVerification.class.getDeclaredField("IMPLEMENTATIONS");
        implementations.setAccessible(true);
        VerificationGlue[] glues = (VerificationGlue[]) implementations.get(null);
        // the app keeps the glue it found first, so a store once in place stays and is emptied
        if (glues[0] instanceof VerificationStoreStandIn) {
            ((VerificationStoreStandIn) glues[0]).mStore.clear();
        } else {
            glues[0] = new VerificationStoreStandIn();
        }
        PackageInfo platform = new PackageInfo();
        platform.packageName = "android";
        platform.applicationInfo = new ApplicationInfo();
        platform.applicationInfo.packageName = "android";
        platform.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        platform.applicationInfo.uid = android.os.Process.SYSTEM_UID;
        platform.applicationInfo.sourceDir = "/usr/share/android-framework-res/framework-res.apk";
        platform.applicationInfo.publicSourceDir = platform.applicationInfo.sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(platform);
        ShadowPackageManager.resources.put("android", Resources.getSystem());
    }

    @Override
    public boolean isApplicable(Context context) {
        return true;
    }

    @Override
    public boolean supportsRuntimeSkinVerification(Context context) {
        return true;
    }

    @Override
    public List<Overlay> getAllOverlayAssets(Context context, PackageInfo skin)
            throws RemoteException {
        mContext = context.getApplicationContext();
        List<Overlay> overlays = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            skin = pm.getPackageInfo(skin.packageName, PackageManager.GET_META_DATA);
            Map<String, RuntimeSkinInfo> infos = RuntimeSkinInfo21.parseRuntimeSkinInfo(context,
                    skin);
            if (infos == null) {
                return overlays;
            }
            boolean trusted = new RuntimeSkinning().isTrusted(context, skin);
            Map<String, Info> stored = mStore.get(skin.packageName);
            for (Map.Entry<String, RuntimeSkinInfo> entry : infos.entrySet()) {
                PackageInfo target;
                try {
                    target = pm.getPackageInfo(
                            ((RuntimeSkinInfo21) entry.getValue()).targetPackageName,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                if (!entry.getValue().isValid(target)) {
                    continue;
                }
                byte[] apk = read(skin, entry.getKey());
                String digest = digest(apk);
                // each version of an overlay is extracted to a place of its own
                File file = new File(SCAN_DIRECTORY, skin.packageName + "/" + digest + "/"
                        + new File(entry.getKey()).getName()).getAbsoluteFile();
                if (!file.isFile()) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), apk);
                }
                Info info = (stored == null) ? null : stored.get(entry.getKey());
                // a stored state holds only while the overlay is the one that was verified
                info = new Info((info != null && info.digest.equals(digest)) ? info.verified
                        : trusted, digest);
                overlays.add(new HostOverlay(info, target, skin, entry.getKey(), file.getPath(),
                        digest, trusted));
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            throw new RemoteException(e.toString());
        }
        return overlays;
    }

    @Override
    public boolean setVerifiedOverlayAssets(Context context, PackageInfo skin, List<Overlay> list) {
        Map<String, Info> stored = new HashMap<>();
        if (list != null) {
            for (Overlay overlay : list) {
                stored.put(overlay.getAssetPath(),
                        new Info(overlay.isVerified(), overlay.getDigest()));
            }
        }
        mStore.put(skin.packageName, stored);
        return true;
    }

    /** The overlay at assetPath in the skin's APK. */
    private static byte[] read(PackageInfo skin, String assetPath) throws IOException {
        try (ZipFile apk = new ZipFile(skin.applicationInfo.publicSourceDir)) {
            ZipEntry entry = apk.getEntry(assetPath);
            if (entry == null) {
                throw new IOException(assetPath + " is missing in " + skin.packageName);
            }
            try (InputStream in = apk.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    private static String digest(byte[] data) throws IOException {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))
                    .toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** An overlay as the platform hands it out, with the platform's resource scan. */
    final class HostOverlay extends Overlay21 {
        HostOverlay(Info info, PackageInfo target, PackageInfo skin, String assetPath,
                String scanPath, String digest, boolean trusted) {
            super(info, target, skin, assetPath, scanPath, digest, trusted);
        }

        /** Each overlay resource with the target's resource of the same type and name. */
        @Override
        public SparseIntArray getResourceMap() {
            SparseIntArray map = new SparseIntArray();
            try {
                Resources overlay = getOverlayAsset(mContext, this).getResources();
                Resources target = mContext.getPackageManager()
                        .getResourcesForApplication(getTargetPackageName());
                for (int type = 1; type < 0x100; type++) {
                    for (int entry = 0; ; entry++) {
                        int id = 0x7f000000 | type << 16 | entry;
                        String name;
                        String typeName;
                        try {
                            name = overlay.getResourceEntryName(id);
                            typeName = overlay.getResourceTypeName(id);
                        } catch (Resources.NotFoundException e) {
                            break; // past the last entry of this type
                        }
                        int targetId = target.getIdentifier(name, typeName, getTargetPackageName());
                        if (targetId != 0) {
                            map.put(id, targetId);
                        }
                    }
                }
            } catch (IOException | PackageManager.NameNotFoundException | RemoteException e) {
                throw new IllegalStateException(e);
            }
            return map;
        }
    }
}
