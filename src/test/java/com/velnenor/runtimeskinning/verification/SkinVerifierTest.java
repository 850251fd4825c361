package com.velnenor.runtimeskinning.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.velnenor.host.SampleSkins;
import com.velnenor.runtimeskinning.AssetFile;
import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.verification.permissions.xml.XmlSkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.res.stream.jasset.JAssetResourceDecoderFactory;
import com.velnenor.runtimeskinning.verification.res.stream.jasset.JAssetResourceQualifierFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** Verification of skins against the app's rules for the platform's resources. */
@RunWith(RobolectricTestRunner.class)
public class SkinVerifierTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Platform stand-in: the skin has one overlay on "android", an APK that aapt made in the
     * build, whose resources map to the target's by type and name as the platform's scan does.
     */
    static class OverlayPlatform extends RuntimeSkinVerification {
        final File mApk;
        Overlay mOverlay;
        boolean mStored;

        OverlayPlatform(String overlay) {
            mApk = new File("target/skins/" + overlay + ".apk");
        }

        @Override
        public boolean supportsRuntimeSkinVerification(Context context) {
            return true;
        }

        @Override
        public List<Overlay> getAllOverlayAssets(Context context, PackageInfo skin) {
            mOverlay = new ApkOverlay(skin.packageName, mApk);
            return Collections.singletonList(mOverlay);
        }

        @Override
        public OverlayAsset getOverlayAsset(Context context, Overlay overlay) {
            return new ApkAsset(mApk);
        }

        @Override
        public boolean setVerifiedOverlayAssets(Context context, PackageInfo skin,
                List<Overlay> verified) {
            mStored = true;
            return true;
        }

        @Override
        public boolean clearAllVerifiedOverlayAssets(Context context, PackageInfo skin) {
            mStored = false;
            return true;
        }
    }

    static class ApkOverlay implements RuntimeSkinVerification.Overlay {
        private final String mSkin;
        private final File mApk;
        private boolean mVerified;

        ApkOverlay(String skin, File apk) {
            mSkin = skin;
            mApk = apk;
        }

        @Override public String getAssetPath() { return "assets/android.apk"; }
        @Override public String getAssetScanPath() { return mApk.getAbsolutePath(); }
        @Override public String getDigest() { return ""; }
        @Override public String getSkinPackageName() { return mSkin; }
        @Override public String getTargetPackageName() { return "android"; }
        @Override public boolean isTrusted() { return false; }
        @Override public boolean isVerified() { return mVerified; }
        @Override public void setVerified(boolean verified) { mVerified = verified; }

        @Override
        public SparseIntArray getResourceMap() {
            AssetManager assets = new AssetManager();
            assets.addAssetPath(getAssetScanPath());
            Resources skin = new Resources(assets, null, null);
            SparseIntArray map = new SparseIntArray();
            for (int type = 1; type < 16; type++) {
                for (int entry = 0; entry < 16; entry++) {
                    int id = 0x7f000000 | type << 16 | entry;
                    try {
                        int target = Resources.getSystem().getIdentifier(
                                skin.getResourceEntryName(id), skin.getResourceTypeName(id),
                                "android");
                        if (target != 0) {
                            map.put(id, target);
                        }
                    } catch (Resources.NotFoundException e) {
                        break;
                    }
                }
            }
            return map;
        }
    }

    static class ApkAsset implements RuntimeSkinVerification.OverlayAsset {
        private final File mApk;

        ApkAsset(File apk) {
            mApk = apk;
        }

        @Override
        public AssetFile getFile(String path) throws IOException {
            byte[] data;
            try (ZipFile zip = new ZipFile(mApk)) {
                data = zip.getInputStream(zip.getEntry(path)).readAllBytes();
            }
            final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            return new AssetFile() {
                @Override public long getPosition() { return buffer.position(); }
                @Override public long getLength() { return buffer.limit(); }
                @Override public void seekPosition(long pos) { buffer.position((int) pos); }
                @Override public int readByte() { return buffer.get(); }
                @Override public int readShort() { return buffer.getShort(); }
                @Override public int readInt() { return buffer.getInt(); }
                @Override public void readFully(byte[] buf, int offset, int len) {
                    buffer.get(buf, offset, len);
                }
                @Override public void close() { }
            };
        }

        @Override
        public Resources getResources() {
            return null;
        }

        @Override
        public InputStream getStream() throws IOException {
            return new FileInputStream(mApk);
        }

        @Override
        public void close() {
        }
    }

    @Before
    public void installPlatformAndSkins() {
        SampleSkins.installAll();
        // the platform package, whose resources the rules name
        PackageInfo platform = new PackageInfo();
        platform.packageName = "android";
        platform.applicationInfo = new ApplicationInfo();
        platform.applicationInfo.packageName = "android";
        platform.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(mContext.getPackageManager()).installPackage(platform);
        ShadowPackageManager.resources.put("android", Resources.getSystem());
    }

    /**
     * Verifies the skin as SkinVerificationHelper does, with the platform stand-in; expected is
     * what the verifier answers (true too when no overlay changes state).
     */
    private OverlayPlatform verify(String skin, String overlay, boolean expected) {
        OverlayPlatform platform = new OverlayPlatform(overlay);
        SkinVerifier verifier = new SkinVerifier(mContext, new JAssetResourceDecoderFactory(),
                new XmlSkinPermissionsFactory(new JAssetResourceQualifierFactory(), false),
                platform, new RuntimeSkinning());
        verifier.setBreakOnError(false);
        assertEquals(expected, verifier.verifyRuntimeSkin(skin, false));
        return platform;
    }

    @Test
    public void overlayWithinRulesIsSetVerified() {
        OverlayPlatform platform = verify(SampleSkins.RED, "verify_good", true);
        assertTrue(platform.mOverlay.isVerified());
        assertTrue(platform.mStored);
    }

    @Test
    public void overlaysBreakingRulesAreNotVerified() {
        for (String overlay : new String[] {"verify_colour", "verify_size", "verify_type",
                "verify_forbidden", "verify_asset"}) {
            OverlayPlatform platform = verify(SampleSkins.RED, overlay, true);
            assertFalse(overlay, platform.mOverlay.isVerified());
            assertFalse(overlay, platform.mStored);
        }
    }

    @Test
    public void trustedSkinPassesUnchecked() {
        OverlayPlatform platform = verify(SampleSkins.BLUE, "verify_forbidden", true);
        assertEquals(null, platform.mOverlay);
    }

    @Test
    public void skinWithoutRuntimeSkinPermissionFails() {
        OverlayPlatform platform = verify(SampleSkins.GREEN, "verify_good", false);
        assertEquals(null, platform.mOverlay);
    }

    @Test
    public void targetDeclaringOnlyNewestRulesHasSkinPermissions() {
        SampleSkins.install("v3target", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(new XmlSkinPermissionsFactory(new JAssetResourceQualifierFactory(), true)
                .hasSkinPermissions(mContext, "com.velnenor.v3target"));
    }
}
