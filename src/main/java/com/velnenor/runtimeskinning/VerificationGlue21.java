/*
 * Lists, opens and records the verification state of skin overlays through hidden package-manager
 * and AssetManager methods reached by reflection. init resolves the hidden verification-info
 * class, its field accessors and the get/set/scan methods once and caches them; each public entry
 * point except getOverlayAsset calls it first and returns an empty list or false when a lookup is
 * missing. getAllOverlayAssets fetches the verification-info array for a skin package, pairs each
 * entry with its parsed RuntimeSkinInfo and installed target package, and wraps usable ones in
 * Overlay21. setVerifiedOverlayAssets sends those wrapped objects back, so its overlays must come
 * from this class. OverlayAsset21 opens an overlay's content as Resources, a stream, or a file
 * inside it, splitting "?entry=" paths into an archive and an entry.
 */
package com.velnenor.runtimeskinning;

import android.app.AppGlobals;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.velnenor.runtimeskinning.RuntimeSkinVerification.Overlay;
import com.velnenor.runtimeskinning.RuntimeSkinVerification.OverlayAsset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Use the hidden API from system_server to verify overlays.
 */
class VerificationGlue21 implements VerificationGlue {

    /**
     * isApplicable requires this directory to exist, and getAssetScanFile looks for an asset at
     * dir/skinPackageName/assetFileName when the server gives no scan path.
     */
    private static final String APP_SKIN_DIRECTORY = "/data/app-skin";
    /** Used to split uri to file path and zip entry. */
    private static final String PARAM_ENTRY = "?entry=";

    /**
     * Null here marks init as not yet done; the other reflective members below are filled in the
     * same pass and read by Overlay21 and the remote calls.
     */
    private Class<?> mClassRuntimeSkinVerificationInfo;
    /**
     * Exact array class of the hidden type, needed both as the return type for the getter lookup
     * and as the parameter type for the setter lookup.
     */
    private Class<?> mArrayRuntimeSkinVerificationInfo;
    private ReflectionUtils.Accessor<?> mFieldDigest;

    private Method mMethodGetRuntimeSkinVerificationInfo;
    private Method mMethodSetRuntimeSkinVerificationInfo;
    private Method mMethodScanRuntimeSkinResources;
    /**
     * Accessors read and write fields of the hidden verification-info objects that each Overlay21
     * keeps.
     */
    private ReflectionUtils.Accessor<String> mFieldAssetPath;
    private ReflectionUtils.Accessor<String> mFieldAssetScanPath;
    private ReflectionUtils.Accessor<String> mFieldTargetPackageName;
    private ReflectionUtils.Accessor<Boolean> mFieldVerified;

    @Override
    public boolean isApplicable(Context context) {
        // The SDK check runs first, so on older releases init and its reflection are never
        // reached.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && init()
                && new File(APP_SKIN_DIRECTORY).isDirectory();
    }

    @Override
    public boolean supportsRuntimeSkinVerification(Context context) {
        // Only the reflective lookups are checked here, not the SDK level or the skin directory.
        return init();
    }

    @Override
    public List<Overlay> getAllOverlayAssets(Context context,     PackageInfo sPackage)
            throws RemoteException {
        // A fresh mutable list is returned on every early exit, so callers always get a non-null
        // list.
        List<Overlay> overlays = new ArrayList<Overlay>();
        if (!init()) {
            return overlays;
        }
        PackageManager pm = context.getPackageManager();
        Map<String, RuntimeSkinInfo> skinInfo;
        try {
            // Re-reads the package with GET_META_DATA whatever flags the caller used; sPackage is
            // replaced, and this fresh PackageInfo is the one stored in every Overlay21.
            sPackage = pm.getPackageInfo(sPackage.packageName, PackageManager.GET_META_DATA);
            skinInfo = RuntimeSkinInfo21.parseRuntimeSkinInfo(context, sPackage);
            if (skinInfo == null || skinInfo.isEmpty()) {
                Log.w("com.velnenor.runtimeskinning",
                        "Cannot read skin information from " + sPackage.packageName);
                return overlays;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("com.velnenor.runtimeskinning",
                    "Cannot find skin package (" + sPackage.packageName + ")", e);
            return overlays;
        }

        IPackageManager ipm = AppGlobals.getPackageManager();
        ExceptionHandler handler = new ExceptionHandler();
        // Calls the hidden getRuntimeSkinVerificationInfo on the IPackageManager binder, expecting
        // an array of the hidden type; the handler is checked by reThrow before the result is
        // read.
        Object verificationInfo = ReflectionUtils.invokeMethod(
                mMethodGetRuntimeSkinVerificationInfo,
                ipm, handler, mArrayRuntimeSkinVerificationInfo, sPackage.packageName);
        handler.reThrow();

        // The trusted flag is set when the skin package is a system app or its signature matches
        // the "android" package; Overlay21 later uses it to block setVerified(false).
        boolean trusted = (((sPackage.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || context.getPackageManager().checkSignatures("android",
                sPackage.packageName) == PackageManager.SIGNATURE_MATCH);

        if (verificationInfo != null) {
            int length = Array.getLength(verificationInfo);
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    Object verInfo = Array.get(verificationInfo, i);
                    String assetPath = mFieldAssetPath.get(verInfo);
                    // skinInfo is keyed by asset path, so server entries with no parsed skin
                    // information for their path are dropped.
                    if (assetPath == null || !skinInfo.containsKey(assetPath)) {
                        Log.w("com.velnenor.runtimeskinning", "Cannot find skin information for "
                                + assetPath + ", skipping overlay");
                        continue;
                    }
                    // The scan-path accessor is not required by init; when it is null the scan
                    // path stays null and Overlay21 falls back to the file under the skin
                    // directory.
                    String assetScanPath = (mFieldAssetScanPath != null) ?
                            mFieldAssetScanPath.get(verInfo) : null;
                    String targetPackageName = mFieldTargetPackageName.get(verInfo);
                    Object digest = mFieldDigest.get(verInfo);
                    // A missing digest becomes an empty string rather than null, so getDigest
                    // never returns null.
                    String digestString = (digest == null) ? "" : digest.toString();
                    PackageInfo targetPackage;
                    try {
                        // The target package must be installed; otherwise the entry is skipped
                        // rather than failing the whole list.
                        targetPackage = pm.getPackageInfo(targetPackageName,
                                PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("com.velnenor.runtimeskinning", "Cannot find overlay target ("
                                + targetPackageName + ") skipping overlay");
                        continue;
                    }

                    Overlay21 overlay = new Overlay21(verInfo, targetPackage, sPackage, assetPath,
                            assetScanPath, digestString, trusted);
                    // Overlays whose RuntimeSkinInfo rejects the target package are logged and
                    // left out.
                    if (isUsable(targetPackage, skinInfo, overlay)) {
                        overlays.add(overlay);
                    } else {
                        Log.i("com.velnenor.runtimeskinning",
                                assetPath + " is not usable for " + targetPackageName);
                    }
                }
            }
        }
        return overlays;
    }


    @Override
    public OverlayAsset getOverlayAsset(Context context, Overlay internalOverlay)
            throws RemoteException {
        // Only Overlay21 is accepted because OverlayAsset21 relies on its scan path and target
        // package.
        if (context == null || !(internalOverlay instanceof Overlay21)) {
            throw new IllegalArgumentException();
        }
        return new OverlayAsset21(context, (Overlay21) internalOverlay);
    }

    @Override
    public boolean clearAllVerifiedOverlayAssets(Context context,     PackageInfo sPackage)
            throws RemoteException {
        // Delegates with a null list, so the hidden setter receives a null array in place of
        // entries.
        return setVerifiedOverlayAssets(context, sPackage, null);
    }

    @Override
    public boolean setVerifiedOverlayAssets(Context context, PackageInfo sPackage,
            List<Overlay> list) throws RemoteException {
        if (!init()) {
            return false;
        }
        ExceptionHandler handler = new ExceptionHandler();
        Object array = null;
        // A null list and an empty list both leave array null, giving the same remote call as
        // clearAllVerifiedOverlayAssets.
        if (list != null && !list.isEmpty()) {
            int length = list.size();
            array = Array.newInstance(mClassRuntimeSkinVerificationInfo, length);
            int i = 0;
            for (Overlay overlay : list) {
                if (!(overlay instanceof Overlay21)) {
                    throw new IllegalArgumentException("Invalid Overlay in list, " + overlay);
                }
                Overlay21 real = (Overlay21) overlay;
                // Every overlay must belong to sPackage; a mismatch or foreign Overlay type throws
                // before the remote call, so nothing is sent for a bad list.
                if (!TextUtils.equals(real.mSkinPackage.packageName, sPackage.packageName)) {
                    throw new IllegalArgumentException("Overlay does not match " + sPackage);
                }
                // The wrapped hidden object itself is stored, so verified flags changed through
                // Overlay21.setVerified are what the server receives.
                Array.set(array, i++, real.mRuntimeSkinVerificationInfo);
            }
        }

        IPackageManager ipm = AppGlobals.getPackageManager();
        ReflectionUtils.invokeMethod(mMethodSetRuntimeSkinVerificationInfo,
                ipm, handler, void.class, sPackage.packageName, array);
        handler.reThrow();
        // Reaching here means reThrow found nothing to throw, so true reports a completed remote
        // call.
        return true;
    }

    /**
     * Resolves all reflective members on the first call and reports whether the required ones are
     * present. A ClassNotFoundException leaves the class field null so a later call retries; once
     * the class loads, lookups are not repeated and a failed one keeps the result false.
     */
    private boolean init() {
        if (mClassRuntimeSkinVerificationInfo == null) {
            try {
                mClassRuntimeSkinVerificationInfo = Class.forName(
                        "android.content.pm.RuntimeSkinVerificationInfo");
                mFieldAssetPath = ReflectionUtils.getFieldAccessor(mClassRuntimeSkinVerificationInfo,
                        "assetPath", String.class, String.class);
                mFieldAssetScanPath = ReflectionUtils.getFieldAccessor(
                        mClassRuntimeSkinVerificationInfo,
                        "assetScanPath", String.class, String.class);
                mFieldTargetPackageName = ReflectionUtils.getFieldAccessor(
                        mClassRuntimeSkinVerificationInfo, "targetPackageName",
                        String.class, String.class);
                mFieldVerified = ReflectionUtils.getFieldAccessor(mClassRuntimeSkinVerificationInfo,
                        "verified", boolean.class, Boolean.class);
                // A zero-length array is created only to obtain its runtime class.
                mArrayRuntimeSkinVerificationInfo = Array.newInstance(
                        mClassRuntimeSkinVerificationInfo, 0).getClass();
                mMethodGetRuntimeSkinVerificationInfo = ReflectionUtils.getMethod(
                        IPackageManager.class, "getRuntimeSkinVerificationInfo",
                        mArrayRuntimeSkinVerificationInfo, String.class);
                mMethodSetRuntimeSkinVerificationInfo = ReflectionUtils.getMethod(
                        IPackageManager.class, "setRuntimeSkinVerificationInfo",
                        void.class,
                        String.class, mArrayRuntimeSkinVerificationInfo);

                Class<?> classRuntimeSkinDigest = Class.forName(
                        "android.content.pm.RuntimeSkinDigest");
                mFieldDigest = ReflectionUtils.getFieldAccessor(mClassRuntimeSkinVerificationInfo,
                        "digest", classRuntimeSkinDigest, classRuntimeSkinDigest);
                // Hidden scanRuntimeSkinResources(String, String) returns the flat int array that
                // Overlay21.getResourceMap turns into pairs.
                mMethodScanRuntimeSkinResources = ReflectionUtils.getMethod(AssetManager.class,
                        "scanRuntimeSkinResources",
                        int[].class, String.class, String.class);
            } catch (ClassNotFoundException e) {
            }
        }
        return (mClassRuntimeSkinVerificationInfo != null) && (mArrayRuntimeSkinVerificationInfo != null)
                && (mFieldAssetPath != null)
                && (mFieldDigest != null) && (mFieldVerified != null)
                && (mMethodGetRuntimeSkinVerificationInfo != null)
                && (mMethodSetRuntimeSkinVerificationInfo != null)
                && (mMethodScanRuntimeSkinResources != null);
    }

    private boolean isUsable(PackageInfo targetPackage, Map<String, RuntimeSkinInfo> skinInfo,
            Overlay21 overlay) {
        if (targetPackage == null || targetPackage.applicationInfo == null
                || skinInfo == null || skinInfo.isEmpty() || overlay == null) {
            return false;
        }
        // Looks up by the overlay's asset path, the same key used when filtering server entries.
        RuntimeSkinInfo info = skinInfo.get(overlay.getAssetPath());
        return info != null && info.isValid(targetPackage);
    }

    /**
     * Inner, non-static class so it can use the outer instance's cached accessors and scan method;
     * instances are created only by getAllOverlayAssets.
     */
    class Overlay21 implements Overlay {
        private final Object mRuntimeSkinVerificationInfo;
        private final PackageInfo mTargetPackage;
        private final PackageInfo mSkinPackage;
        private final String mAssetPath;
        private final String mAssetScanPath;
        private final String mDigest;
        private final boolean mTrusted;
        /**
         * Built on the first getResourceMap call and reused afterwards, including when it ends up
         * empty.
         */
        private SparseIntArray mResourceMap;

        @Override
        public String getSkinPackageName() {
            return mSkinPackage.packageName;
        }

        @Override
        public String getTargetPackageName() {
            return mTargetPackage.packageName;
        }

        @Override
        public String getAssetPath() {
            return mAssetPath;
        }

        /**
         * A scan path from the server wins; otherwise the file under the skin directory is used,
         * and null means neither exists.
         */
        @Override
        public String getAssetScanPath() {
            String assetPath;
            if (mAssetScanPath != null) {
                assetPath = mAssetScanPath;
            } else {
                File file = getAssetScanFile();
                assetPath = (file == null) ? null : file.getPath();
            }
            return assetPath;
        }

        @Override
        public SparseIntArray getResourceMap() {
            // An empty map is cached before scanning, so a missing path or bad result is not
            // rescanned on later calls.
            if (mResourceMap == null) {
                mResourceMap = new SparseIntArray();
                String assetPath = getAssetScanPath();
                if (assetPath != null) {
                    AssetManager am = new AssetManager();
                    try {
                        int[] ids = ReflectionUtils.invokeMethod(
                                mMethodScanRuntimeSkinResources, am, int[].class, assetPath,
                                mTargetPackage.applicationInfo.publicSourceDir);
                        // The array is read as flat pairs; for example {10, 20, 11, 21} maps 10 to
                        // 20 and 11 to 21, while an empty or odd-length array leaves the map
                        // empty.
                        if (ids != null && ids.length > 0 && (ids.length % 2 == 0)) {
                            for (int i = 0; i < ids.length; i += 2) {
                                mResourceMap.put(ids[i], ids[i + 1]);
                            }
                        }
                    } finally {
                        // The temporary AssetManager is closed in finally, even when the
                        // reflective call throws.
                        am.close();
                    }
                }
            }
            return mResourceMap;
        }

        @Override
        public String getDigest() {
            return mDigest;
        }

        @Override
        public boolean isVerified() {
            // Reads the live field of the hidden object, so it reflects any earlier setVerified
            // call on this overlay.
            return mFieldVerified.get(mRuntimeSkinVerificationInfo);
        }

        @Override
        public boolean isTrusted() {
            return mTrusted;
        }

        @Override
        public void setVerified(boolean verified) {
            // An overlay carrying the trusted flag may only be set to verified; clearing it
            // throws.
            if (!verified && isTrusted()) {
                throw new IllegalArgumentException(
                        "Cannot change verification state of trusted overlay");
            }
            mFieldVerified.set(mRuntimeSkinVerificationInfo, verified);
        }

        Overlay21(Object verificationInfo, PackageInfo targetPackage, PackageInfo skinPackage,
                String assetPath, String scanPath, String digest, boolean trusted) {
            mRuntimeSkinVerificationInfo = verificationInfo;
            mTargetPackage = targetPackage;
            mSkinPackage = skinPackage;
            mAssetPath = assetPath;
            mAssetScanPath = scanPath;
            mDigest = digest;
            mTrusted = trusted;
        }

        private File getAssetScanFile() {
            File sPackageDir = new File(APP_SKIN_DIRECTORY, mSkinPackage.packageName);
            if (sPackageDir.isDirectory()) {
                // Only the last name component of mAssetPath is used; for asset path
                // "/system/skins/a.apk" and package "p" this checks /data/app-skin/p/a.apk.
                File asset = new File(sPackageDir, new File(mAssetPath).getName());
                if (asset.isFile()) {
                    return asset;
                }
            }
            return null;
        }
    }

    /**
     * Static, so it reaches the hidden state only through the Overlay21 it wraps.
     */
    private static class OverlayAsset21 implements OverlayAsset {
        private final Context mContext;
        private final Overlay21 mOverlay;

        OverlayAsset21(Context context, Overlay21 overlay) {
            mContext = context;
            mOverlay = overlay;
        }

        /**
         * Holds no resources itself: the AssetManager in getResources belongs to the returned
         * Resources, and streams and files are closed by the caller.
         */
        @Override
        public void close() throws IOException {
        }

        @Override
        public Resources getResources() throws IOException {
            String assetPath = mOverlay.getAssetScanPath();
            if (assetPath == null) {
                throw new IOException("Cannot open resources");
            }
            Resources resources = null;
            AssetManager am = new AssetManager();
            // A cookie of 0 means the path was not added; the method then returns null instead of
            // throwing.
            int cookie = am.addAssetPath(assetPath);
            // If there were no added assets, we have to close AssetManager,
            // we only need to when addAssetPath fails since an AssetManager
            // is always in-use for Resources.
            if (cookie != 0) {
                Resources res = mContext.getResources();
                resources = new Resources(am, res.getDisplayMetrics(),
                        res.getConfiguration());
            } else {
                am.close();
            }
            return resources;
        }

        @Override
        public InputStream getStream() throws IOException {
            String assetPath = mOverlay.getAssetScanPath();
            if (assetPath == null) {
                throw new FileNotFoundException();
            }

            // A path such as "/x/s.apk?entry=res/o.apk" splits into archive "/x/s.apk" and entry
            // "res/o.apk"; a separator at index 0 is not split and the whole string is opened as a
            // file.
            int separator = assetPath.indexOf(PARAM_ENTRY);
            if (separator > 0) {
                return getInternalStream(
                        assetPath.substring(0, separator),
                        assetPath.substring(separator + PARAM_ENTRY.length()));
            }

            return new FileInputStream(assetPath);
        }

        @Override
        public AssetFile getFile(String name) throws IOException {
            String assetPath = mOverlay.getAssetScanPath();
            if (assetPath == null) {
                throw new FileNotFoundException(name);
            }
            String zipEntry = null;
            int separator = assetPath.indexOf(PARAM_ENTRY);
            if (separator > 0) {
                zipEntry = assetPath.substring(separator + PARAM_ENTRY.length());
                assetPath = assetPath.substring(0, separator);
            }
            // Opened before the try; on failure it is closed and the exception rethrown, on
            // success ownership passes to the returned ByteBufferAssetFile.
            RandomAccessFile accessFile = new RandomAccessFile(assetPath, "r");
            long offset = 0;
            long length = accessFile.length();
            try {
                // The asset is a stored entry inside the outer archive
                if (zipEntry != null) {
                    // Offset and length start as the whole file; an outer entry narrows that
                    // window, and name is then searched only inside it.
                    ZipUtil.StoredZipEntry entry = ZipUtil.getStoredEntry(
                            accessFile, offset, length, zipEntry);
                    offset = entry.offset;
                    length = entry.length;
                }
                ZipUtil.StoredZipEntry entry = ZipUtil.getStoredEntry(
                        accessFile, offset, length, name);
                offset = entry.offset;
                length = entry.length;
            } catch (IOException e) {
                accessFile.close();
                throw e;
            } catch (RuntimeException e) {
                accessFile.close();
                throw e;
            }
            return new ByteBufferAssetFile(accessFile, offset, length);
        }

        private InputStream getInternalStream(String filename, String entryName)
                throws IOException {
            // The stream is returned positioned at the matching entry, so reading it yields that
            // entry's data and the caller must close it.
            ZipInputStream zis = new ZipInputStream(new FileInputStream(filename));

            ZipEntry entry;
            try {
                while ((entry = zis.getNextEntry()) != null) {
                    if (TextUtils.equals(entryName, entry.getName())) {
                        return zis;
                    }
                    // Each non-matching entry is closed before advancing; an entry not found
                    // closes the stream and throws FileNotFoundException with its name.
                    zis.closeEntry();
                }
            } catch (IOException | RuntimeException e) {
                zis.close();
                throw e;
            }
            zis.close();
            throw new FileNotFoundException(entryName);
        }
    }
}
