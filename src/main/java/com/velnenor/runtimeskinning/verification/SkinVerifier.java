/*
 * Decides whether a skin package's runtime overlays may be applied, and records the result through
 * RuntimeSkinVerification. verifyRuntimeSkin checks platform support, skin status, trust and the
 * RUNTIME_SKIN permission in turn, then verifyRuntimeSkinPackageInfo verifies each untrusted
 * overlay and writes new state only when some overlay's flag changed, comparing package digests
 * before and after the write. Each overlay check first decodes the skin's resources into a
 * Resourceful with ValidatingResourcefulVerificationVisitor. It then walks the target's overlaid
 * ids with VerificationDecoder and VerificationVisitor, asking the target's SkinPermissions about
 * each skin/target pair. The discarded-id array and the inverted resource map are shared between
 * these two passes, and the skin pass must finish before the target pass starts.
 */
package com.velnenor.runtimeskinning.verification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.RuntimeSkinVerification.Overlay;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.verification.permissions.SkinPermissions;
import com.velnenor.runtimeskinning.verification.permissions.SkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.res.stream.AssetVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.RecyclingResourceVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceDecoder;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceDecoderFactory;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.SimpleResourceDecoder;
import com.velnenor.runtimeskinning.verification.res.stream.ValidatingResourcefulVisitor;
import com.velnenor.runtimeskinning.verification.util.DigestUtil;
import com.velnenor.runtimeskinning.verification.util.OverlayAssetWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that handles logic for verifying overlays.
 */
class SkinVerifier {

    /**
     * Used for platform verification calls and for the device configuration that skin resources
     * are matched against; the package manager below is taken from it.
     */
    private final Context mContext;
    private final PackageManager mPackageManager;
    private final ResourceDecoderFactory mDecoderFactory;
    private final SkinPermissionsFactory mPermissionsFactory;
    private final RuntimeSkinVerification mVerification;
    /**
     * Decides whether a package is a skin and whether it is trusted; a trusted skin is accepted
     * without any resource checks.
     */
    private final RuntimeSkinning mSkinning;
    /**
     * Read by the inner, non-static VerificationVisitor. When true, the first failing resource
     * stops the target pass and the overlay fails with the "Did not visit all resources" log. When
     * false, every resource is checked and all errors are kept for printErrors. Defaults to false.
     */
    private boolean mBreakOnError;

    /**
     * Constructor.
     *
     * @param context the context to use
     * @param decoderFactory the factory for Resourceful instances
     * @param permissionsFactory the factory for SkinPermission instances
     */
    public SkinVerifier(final Context context, final ResourceDecoderFactory decoderFactory,
            final SkinPermissionsFactory permissionsFactory,
            final RuntimeSkinVerification verification, final RuntimeSkinning skinning) {
        // Every collaborator is required here, so the other methods use them without null checks.
        if (context == null || decoderFactory == null || permissionsFactory == null
                || verification == null || skinning == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mDecoderFactory = decoderFactory;
        mPermissionsFactory = permissionsFactory;
        mVerification = verification;
        mSkinning = skinning;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Toggles break on error
     *
     * @param breakOnError break on error
     */
    public void setBreakOnError(boolean breakOnError) {
        mBreakOnError = breakOnError;
    }

    /**
     * Removes the verification state of the given package and its skins.
     *
     * @return whether the operation was successful or not.
     */
    public boolean clearRuntimeSkinVerification(final String skinPackageName) {
        if (TextUtils.isEmpty(skinPackageName)) {
            throw new IllegalArgumentException();
        }

        // Stays false when verification is unsupported, when the package is not a skin, or when it
        // is trusted. Only an untrusted skin whose state the platform reports as cleared yields
        // true.
        boolean success = false;
        try {
            if (!mVerification.supportsRuntimeSkinVerification(mContext)) {
                return success;
            }

            // Flags 0 are enough here, since only the basic package data is passed to the skin and
            // trust checks.
            final PackageInfo packageInfo = mPackageManager.getPackageInfo(skinPackageName, 0);
            if (mSkinning.isSkin(mContext, packageInfo)
                    && !mSkinning.isTrusted(mContext, packageInfo)) {
                if (mVerification.clearAllVerifiedOverlayAssets(mContext, packageInfo)) {
                    success = true;
                } else {
                    Log.w("skin-core/skin-verification-lib", "Failed to clear verification state of "
                            + skinPackageName);
                }
            }
        } catch (NameNotFoundException e) {
            // Lookup and platform failures are logged and reported as false rather than thrown to
            // the caller.
            Log.w("skin-core/skin-verification-lib", "Could not find " + skinPackageName, e);
        } catch (RemoteException e) {
            Log.w("skin-core/skin-verification-lib", "Error using the runtime skin verification API", e);
        }
        return success;
    }

    /**
     * Verifies the overlay assets of a package. If the assets are trusted they are automatically
     * accepted, otherwise they are verified and registered with the platform so that they can be
     * used.
     *
     * @param skinPackageName the package to verify
     * @param checkExistingSignature not used by this implementation
     * @return true if the package has been verified once, false otherwise
     */
    public boolean verifyRuntimeSkin(final String skinPackageName,
            final boolean checkExistingSignature) {
        if (TextUtils.isEmpty(skinPackageName)) {
            throw new IllegalArgumentException();
        }

        // The gates run in order: platform support, package exists, is a skin, is trusted, holds
        // the permission. The first failing gate decides the result, and a trusted skin returns
        // true without a permission or resource check.
        boolean success = false;
        try {
            if (!mVerification.supportsRuntimeSkinVerification(mContext)) {
                return success;
            }

            final PackageManager pm = mPackageManager;
            final PackageInfo packageInfo = pm.getPackageInfo(skinPackageName, 0);

            if (!mSkinning.isSkin(mContext, packageInfo)) {
                return success;
            }

            if (mSkinning.isTrusted(mContext, packageInfo)) {
                return true;
            }

            // The permission is checked for the skin package itself, not for any target app.
            final int permRes = pm.checkPermission("com.velnenor.permission.RUNTIME_SKIN",
                    skinPackageName);
            if (permRes == PackageManager.PERMISSION_GRANTED) {
                success = verifyRuntimeSkinPackageInfo(packageInfo);
            } else {
                Log.w("skin-core/skin-verification-lib", String.format(
                        "\"%s\" does not hold the permission \"%s\"",
                        skinPackageName, "com.velnenor.permission.RUNTIME_SKIN"));
            }
        } catch (RemoteException e) {
            Log.w("skin-core/skin-verification-lib", "Error using the runtime skin verification API", e);
        } catch (NameNotFoundException e) {
            Log.w("skin-core/skin-verification-lib",
                    String.format("Error, cannot find %s", skinPackageName), e);
        } catch (IllegalArgumentException e) {
            // This also catches the duplicate-value failure from invert, which none of the inner
            // catches handle. A resource map that sends two skin ids to one target id therefore
            // ends here as a logged false.
            Log.w("skin-core/skin-verification-lib", "Error, incorrect API usage", e);
        }
        return success;
    }

    /**
     * Inspects a package and verifies all overlays of the package. If the assets are trusted,
     * they are automatically accepted, otherwise they are verified and registered with the
     * platform so that they can be used.
     *
     * @param packageInfo the packageinfo to verify.
     * @return true on success, false if an error occurred or the assets have not been verified
     *     successfully.
     */
    private boolean verifyRuntimeSkinPackageInfo(final PackageInfo packageInfo) {
        // Digests are taken before any overlay is verified, so that they can later be compared
        // with the installed package's digests around the state write.
        boolean success = false;
        try {
            final List<String> digests = DigestUtil.getDigests(packageInfo);
            final List<Overlay> verifyList = mVerification.getAllOverlayAssets(mContext,
                    packageInfo);
            // With no overlays there is nothing to verify, and with no digests verifyDigests could
            // never succeed, so both cases count as failure.
            if (verifyList == null || verifyList.isEmpty() || digests.isEmpty()) {
                return success;
            }
            boolean needsUpdate = false;
            for (final Overlay overlay : verifyList) {
                // Trusted overlays keep their state; verifyOverlay would return false for them
                // anyway.
                if (!overlay.isTrusted()) {
                    // The non-short-circuit | makes every untrusted overlay get verified even
                    // after an earlier one has changed; || would skip the rest and leave their
                    // flags stale.
                    needsUpdate = needsUpdate | verifyOverlay(overlay);
                }
            }

            // When no overlay's verified flag changed, the stored state already matches, so
            // nothing is written and the call succeeds.
            if (needsUpdate) {
                // Digests are compared both before and after setVerifiedOverlayAssets. If the
                // package changed after the first capture, the state just stored may describe
                // other contents, so it is cleared. For example, if the package is updated during
                // the write, the second check sees new digests, state is cleared and the result is
                // false.
                if (verifyDigests(packageInfo.packageName, digests)
                        && mVerification.setVerifiedOverlayAssets(mContext, packageInfo, verifyList)) {
                    if (verifyDigests(packageInfo.packageName, digests)) {
                        success = true;
                    } else {
                        Log.w("skin-core/skin-verification-lib",
                                "Clearing verification state, package digests changed");
                        mVerification.clearAllVerifiedOverlayAssets(mContext, packageInfo);
                    }
                } else {
                    Log.w("skin-core/skin-verification-lib", "Failure updating verification state");
                }
            } else {
                success = true;
            }
        } catch (IOException | RemoteException | NameNotFoundException e) {
            Log.w("skin-core/skin-verification-lib", String.format("Error verifying \"%s\"",
                    packageInfo.packageName), e);
        }

        return success;
    }

    /**
     * Checks if an overlay asset is trusted, in that case no other steps are necessary.
     * Otherwise, the asset undergoes a security check to verify whether
     * or not overlay assets from unknown developers are allowed.
     *
     * @param overlay The overlay object to verify.
     * @return true if the overlay status was changed, false otherwise.
     */
    private boolean verifyOverlay(final Overlay overlay) {
        // Returns whether the overlay's verified flag changed, which the caller uses to decide
        // whether platform state must be rewritten.
        boolean modified = false;
        try {
            // Trusted overlays never change state here; one that is trusted but not marked
            // verified is only logged.
            if (overlay.isTrusted()) {
                if (!overlay.isVerified()) {
                    Log.w("skin-core/skin-verification-lib",
                        String.format("Overlay \"%s\" on \"%s\" is trusted but not verified",
                            overlay.getAssetScanPath(), overlay.getTargetPackageName()));
                }
                return false;
            }

            // Example: an overlay verified earlier that now fails gives oldState true and newState
            // false, so modified is true and the caller rewrites the state.
            final boolean oldState = overlay.isVerified();
            final boolean newState = performVerification(overlay);
            overlay.setVerified(newState);
            modified = oldState != newState;

            if (!newState) {
                Log.w("skin-core/skin-verification-lib",
                        String.format("Overlay \"%s\" on \"%s\" failed verification",
                        overlay.getAssetScanPath(), overlay.getTargetPackageName()));
            }
        } catch (NameNotFoundException | IOException | RemoteException e) {
            Log.w("skin-core/skin-verification-lib", String.format("Error verifying overlay \"%s\"",
                overlay.getAssetScanPath()), e);
            // On error the overlay is forced to unverified. modified is true only if it was
            // verified before, so an already unverified overlay that errors again does not trigger
            // a rewrite.
            modified = overlay.isVerified();
            overlay.setVerified(false);
        }

        return modified;
    }

    /**
     * Gets the root {@link com.velnenor.runtimeskinning.verification.res.Resourceful} of the
     * overlay assets, as well as a container that can hold information about
     * the skin permissions and of some other skin properties.
     *
     * @param overlay the overlay object to verify
     * @return true if the verification was successful, false otherwise
     * @throws NameNotFoundException if the target package of the overlay has a faulty package
     * @throws IOException if an error occurs when reading the resources
     */
    private boolean performVerification(final Overlay overlay) throws NameNotFoundException,
            IOException, RemoteException {
        final PackageManager pm = mPackageManager;
        // The permissions are built from the target package's own Resources, so the rules come
        // from the app being overlaid, not from the skin.
        final Resources targetRes = pm.getResourcesForApplication(overlay.getTargetPackageName());
        final SkinPermissions permissions = mPermissionsFactory.getSkinPermissions(
                mContext, overlay.getTargetPackageName(), targetRes);
        // Missing permissions make the overlay fail verification rather than raise an error, so
        // verifyOverlay marks it unverified.
        if (permissions == null) {
            Log.w("skin-core/skin-verification-lib", String.format(
                    "Could not load skin permissions for \"%s\"",
                    overlay.getTargetPackageName()));
            return false;
        }

        final String skinScanPath = overlay.getAssetScanPath();
        if (skinScanPath == null) {
            Log.w("skin-core/skin-verification-lib","Could not obtain scan path of skin resources for "
                    + overlay.getAssetPath());
            return false;
        }

        // Only used in the log message when the target pass stops early.
        final String targetScanPath = pm.getApplicationInfo(
                overlay.getTargetPackageName(), 0).publicSourceDir;

        boolean verified = false;

        // The asset is wrapped so that close can release it. It is closed in the outer finally,
        // after the skin decoder is closed in the inner finally, so the decoder never outlives the
        // asset it reads.
        final OverlayAssetWrapper asset =
                new OverlayAssetWrapper(mVerification.getOverlayAsset(mContext, overlay));
        try {
            final ResourceDecoder skinDecoder = mDecoderFactory.getDecoder(mContext, skinScanPath,
                    asset);
            try {
                // The overlay's map is keyed by skin id and is inverted so that target ids can be
                // walked. Example: {skin 1 → target 5} becomes {5 → 1}, letting
                // VerificationDecoder visit 5 and VerificationVisitor find skin 1.
                final SparseIntArray targetToSkin = invert(overlay.getResourceMap());

                // Filled by the skin pass with skin ids dropped for not matching the device
                // configuration. VerificationVisitor reads it to tell a dropped resource apart
                // from a missing one.
                final SparseIntArray discarded = new SparseIntArray();
                final ResourceDecoder targetDecoder = new VerificationDecoder(targetToSkin,
                        targetRes);

                final Configuration config = mContext.getResources().getConfiguration();
                final ValidatingResourcefulVerificationVisitor skinVisitor =
                        new ValidatingResourcefulVerificationVisitor(config, discarded, mContext);
                // The asset pass runs first, so any asset in the skin aborts with an IOException
                // before resources are decoded. The resource pass then builds the Resourceful that
                // VerificationVisitor looks skin ids up in, so it must finish before the target
                // pass.
                skinDecoder.accept((AssetVisitor) skinVisitor);
                skinDecoder.accept((ResourceVisitor) skinVisitor);

                final VerificationVisitor visitor = new VerificationVisitor(permissions,
                        skinVisitor, discarded, targetToSkin, targetRes);
                // A false from accept means the pass stopped early, as VerificationDecoder does
                // when a visit returns false. The overlay then stays unverified even if the
                // visitor recorded no errors yet.
                if (targetDecoder.accept(visitor)) {
                    verified = visitor.isVerified();
                    if (!verified) {
                        visitor.printErrors();
                    }
                } else {
                    Log.w("skin-core/skin-verification-lib", String.format(
                            "Did not visit all resources in \"%s\", verification failed",
                            targetScanPath));
                }
            } finally {
                close(skinDecoder);
            }
        } finally {
            close(asset);
        }
        return verified;
    }

    /**
     * Only Closeable objects are closed and others are ignored. An IOException from close
     * propagates to the caller like a read error.
     */
    private void close(Object thing) throws IOException {
        if (thing instanceof Closeable) {
            ((Closeable) thing).close();
        }
    }

    /**
     * Inverts a map, throwing if the input contains duplicate values.
     * @param arr input map
     * @return inverted map
     */
    private SparseIntArray invert(final SparseIntArray arr) {
        // Example: {1→5, 2→6} becomes {5→1, 6→2}, while {1→5, 2→5} throws on the second entry
        // because 5 is already a key.
        final int size = arr.size();
        final SparseIntArray inverted = new SparseIntArray(size);
        for (int i = 0, s = size; i < s; ++i) {
            int key = arr.keyAt(i);
            int val = arr.valueAt(i);

            // This check is needed because put would otherwise silently overwrite the earlier skin
            // id, so one target would lose one of its two overlays.
            if(inverted.indexOfKey(val) > -1) {
                throw new IllegalArgumentException("Cannot invert, duplicate values exist");
            }

            inverted.put(val, key);
        }
        return inverted;
    }

    /**
     * Verifies cached signatures for a certain package name.
     * @param packageName package to look for signature
     * @param savedDigests expected signatures
     * @return true if equal
     */
    private boolean verifyDigests(final String packageName, final List<String> savedDigests)
            throws NameNotFoundException, IOException {
        // The package is read again so the comparison reflects what is installed now rather than
        // the earlier PackageInfo.
        final PackageManager pm = mPackageManager;
        final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        final List<String> currentDigests = DigestUtil.getDigests(packageInfo);

        // An empty saved list never matches, even against an empty current list. List.equals is
        // order-sensitive, so the same digests in a different order also fail.
        return !savedDigests.isEmpty() && savedDigests.equals(currentDigests);
    }

    /**
     * Visitor class for verifying that permissions are granted for overlays.
     */
    class VerificationVisitor extends RecyclingResourceVisitor {

        /**
         * The target's rules, consulted for each visited pair and for the required-overlay checks
         * in visitEnd.
         */
        private final SkinPermissions mPermissions;
        /**
         * The skin resources built by the skin pass, looked up by skin id.
         */
        private final Resourceful mSkin;
        private final SparseIntArray mDiscarded;
        private final SparseIntArray mTargetToSkin;
        /**
         * Keyed by target resource id; a later error for the same id replaces the earlier message.
         */
        private final SparseArray<String> mErrors;
        /**
         * Scratch list reused for every resource. It is cleared before each isOverlayAllowed call
         * so one resource's messages do not appear under another.
         */
        private final ArrayList<String> mOutput = new ArrayList<String>();
        private final Resources mTargetRes;
        /**
         * Starts true and is only ever set to false, so a single failure anywhere fails the whole
         * overlay.
         */
        private boolean mVerified;
        /**
         * For each required target id, the qualifiers under which an allowed overlay was seen;
         * visitEnd compares them with the permissions.
         */
        private final SparseArray<Set<ResourceQualifiers>> mRequiredQualifiers;
        /**
         * Marks target ids already handled with 1 so that skipResource ignores repeats; ids not
         * present read as 0.
         */
        private final SparseIntArray mVisited;

        /**
         * All inputs are required. The qualifier map is sized by the number of required overlays,
         * since only those ids are ever stored.
         */
        VerificationVisitor(final SkinPermissions permissions, final Resourceful skin,
                           final SparseIntArray discarded, final SparseIntArray targetToSkin,
                           final Resources targetRes) {
            if (permissions == null || skin == null || discarded == null || targetToSkin == null
                    || targetRes == null) {
                throw new IllegalArgumentException();
            }
            mPermissions = permissions;
            mSkin = skin;
            mDiscarded = discarded;
            mTargetToSkin = targetToSkin;
            mTargetRes = targetRes;
            mErrors = new SparseArray<String>();
            mVerified = true;
            mRequiredQualifiers = new SparseArray<Set<ResourceQualifiers>>(
                    permissions.getRequiredOverlays().size());
            mVisited = new SparseIntArray();
        }

        /**
         * Returns whether the verification was successful or not
         *
         * @return true if the app wrapped by this visitor was successfully verified
         */
        boolean isVerified() {
            return mVerified;
        }

        /**
         * Pretty prints a list of errors that were found.
         */
        void printErrors() {
            // Names are resolved through the target's Resources, so each error is logged against
            // the target app's resource name.
            for (int i = 0, e = mErrors.size(); i < e; ++i) {
                Log.i("skin-core/skin-verification-lib",
                        String.format("%s: %s", mTargetRes.getResourceName(mErrors.keyAt(i)),
                                mErrors.valueAt(i)));
            }
        }

        @Override
        public boolean skipResource(int id) {
            // Skips ids the skin does not overlay and ids already visited, so each mapped target
            // id is checked at most once.
            return mTargetToSkin.indexOfKey(id) < 0 || mVisited.get(id) == 1;
        }

        @Override
        protected boolean visitResource(final Resource app, final ResourceQualifiers qualifiers)
                throws IOException {
            // The checks run in order: the skin resource exists or was discarded, the types match,
            // and the permissions allow the pair. Each failure records an error, clears mVerified
            // and returns !mBreakOnError, so the pass continues unless break on error is set.
            final int app_id = app.getId();
            mVisited.put(app_id, 1);

            // SparseIntArray.get returns 0 for a missing key; skipResource has already excluded
            // ids that are not in the map.
            final int skin_id = mTargetToSkin.get(app_id);
            final Resource skin = mSkin.getResource(skin_id);

            if (skin == null) {
                // resource discarded because no configs could be served
                if (mDiscarded.indexOfKey(skin_id) >= 0) {
                    return true;
                }

                // genuinely could not find a skin resource with the provided id
                mErrors.put(app_id, String.format(
                        "Could not find a skin resource matching 0x%08X", app_id));
                mVerified = false;
                return !mBreakOnError;
            }

            // Example: a target "drawable" overlaid by a skin "color" fails here, before the
            // permissions are asked.
            if (TextUtils.equals(app.getResourceType(), skin.getResourceType()) == false) {
                mErrors.put(app_id, String.format(
                        "Type mismatch, app resource, 0x%08X=%s, skin resource, 0x%08X=%s",
                        app_id, app.getResourceType(), skin.getId(), skin.getResourceType()));
                mVerified = false;
                return !mBreakOnError;
            }

            mOutput.clear();
            if (!mPermissions.isOverlayAllowed(app, qualifiers, skin, mSkin, mOutput)) {
                final StringBuilder msg = new StringBuilder();
                msg.append(String.format(
                        "Overlay of 0x%08X by 0x%08X not allowed", app.getId(), skin.getId()));
                for (final String err : mOutput) {
                    msg.append('\n').append(err);
                }

                mErrors.put(app.getId(), msg.toString());
                mVerified = false;
                return !mBreakOnError;
            }

            // Only overlays that passed every earlier check count toward required overlays;
            // mismatched or disallowed ones have already returned.
            if (mPermissions.getRequiredOverlays().contains(app_id)) {
                Set<ResourceQualifiers> set = mRequiredQualifiers.get(app_id);
                if (set == null) {
                    set = new HashSet<>();
                    mRequiredQualifiers.put(app_id, set);
                }
                set.add(qualifiers);
            }

            return true;
        }

        @Override
        public void visitEnd(ResourceBuilder builder) throws IOException {
            // Runs the checks that need the whole pass: each required target id must have had at
            // least one allowed overlay, and every required qualifier set listed for it must have
            // been seen. Example: required {land, port} with only {port} recorded fails, while
            // null required qualifiers accept any recorded set. These failures are recorded but
            // stop nothing.
            Set<Integer> requiredOverlays = mPermissions.getRequiredOverlays();
            if (!requiredOverlays.isEmpty()) {
                for (final Integer id : requiredOverlays) {
                    Set<ResourceQualifiers> qualifierSet = mRequiredQualifiers.get(id);
                    if (qualifierSet == null) {
                        String msg = String.format(
                                "Did not encounter an allowed overlay for 0x%08X (%s)", id,
                                mTargetRes.getResourceName(id));
                        Log.w("skin-core/skin-verification-lib", msg);
                        mErrors.put(id, msg);
                        mVerified = false;
                    } else {
                        Set<ResourceQualifiers> requiredQualifiers =
                                mPermissions.getRequiredQualifiers(id);
                        if (requiredQualifiers != null
                                && !qualifierSet.containsAll(requiredQualifiers)) {
                            String resourceName = mTargetRes.getResourceName(id);
                            String msg = String.format("Did not find all required qualifiers for "
                                            + "0x%08X (%s) - got %s, need %s", id, resourceName,
                                    qualifierSet, requiredQualifiers);
                            Log.w("skin-core/skin-verification-lib", msg);
                            mErrors.put(id, msg);
                            mVerified = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link ResourceDecoder} that enumerates the entries in an index type manner.
     */
    static class VerificationDecoder extends SimpleResourceDecoder {
        /**
         * Its keys are the target ids to visit, walked in the array's ascending key order.
         */
        private final SparseIntArray mTargetToSkin;
        private final Resources mTargetRes;

        VerificationDecoder(final SparseIntArray targetToSkin, final Resources targetRes) {
            if (targetToSkin == null || targetRes == null) {
                throw new IllegalArgumentException();
            }
            mTargetToSkin = targetToSkin;
            mTargetRes = targetRes;
        }

        @Override
        protected boolean accept(ResourceBuilder builder, ResourceVisitor visitor)
                throws IOException {
            // Each target id that is not skipped is visited with its type name from the target
            // Resources, and with no package, qualifiers or value. The walk returns false as soon
            // as a visit does, which VerificationVisitor's checks do on an error when break on
            // error is set.
            for (int i = 0, e = mTargetToSkin.size(); i < e; ++i) {
                final int id = mTargetToSkin.keyAt(i);
                if (visitor.skipResource(id) == false) {
                    if (!visitor.visitResource(builder, id, null, mTargetRes.getResourceTypeName(id),
                            null, 0, 0, null)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * {@link com.velnenor.runtimeskinning.verification.res.stream.ValidatingResourcefulVisitor}
     * which also perform checks on validity of assets.
     */
    static class ValidatingResourcefulVerificationVisitor extends ValidatingResourcefulVisitor
            implements AssetVisitor {
        /**
         * Shared with VerificationVisitor; its keys are skin ids that had at least one entry
         * dropped for not matching the device configuration.
         */
        private final SparseIntArray mDiscarded;

        ValidatingResourcefulVerificationVisitor(final Configuration config,
                                        final SparseIntArray discarded,
                                        final Context context) {
            super(config, context);
            if (discarded == null) {
                throw new IllegalArgumentException();
            }
            mDiscarded = discarded;
        }

        @Override
        public boolean visitResource(ResourceBuilder builder, final int id, final String pkg,
                                  final String name, final ResourceQualifiers qualifiers,
                                  final int value_type, final int value_data,
                                  final String value_str) throws IOException {
            // Entries that are not a usable match are recorded in mDiscarded and never reach the
            // superclass, so they stay out of the skin Resourceful. Returning true keeps decoding
            // the remaining entries.
            if (qualifiers.isUsableMatch(getConfiguration(), "drawable".equals(name))) {
                return super.visitResource(builder, id, pkg, name, qualifiers, value_type, value_data,
                        value_str);
            } else {
                mDiscarded.put(id, 1);
            }
            return true;
        }

        @Override
        public boolean visitAsset(AssetManager assetManager, String path) throws IOException {
            // Any asset in the skin aborts decoding with an IOException. verifyOverlay catches it
            // and marks the overlay as not verified, reporting it as modified if it was verified.
            throw new IOException("Must not overlay assets from 3rd party skins, " + path);
        }
    }
}
