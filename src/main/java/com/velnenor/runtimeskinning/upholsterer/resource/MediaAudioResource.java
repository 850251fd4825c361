/*
 * Installs a skin's ringtone, notification or alarm sound as the device default for that sound
 * type. Each factory returns an instance only when the builder reports a skin. The instance
 * records a private file path, and also the raw resource id when that resource is overlaid. apply
 * copies the resource into the file. It then runs one content-provider batch that deletes the
 * MediaStore rows for that path and, if the copy succeeded, inserts a new tagged row whose uri
 * becomes the default. setMediaInfo supplies the inserted row's title and artist.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A media audio resource.
 */
class MediaAudioResource implements SystemSettingResource {

    /**
     * Destination of the copied sound; its path string is also the DATA value that apply's delete
     * and insert match on.
     */
    private final File mPath;

    private final Resources mResources;

    /**
     * Raw id to copy, or 0 when the app's resource is not overlaid; 0 makes isAvailable false and
     * makes apply clear the file and its MediaStore rows.
     */
    private final int mResId;

    /**
     * One of RingtoneManager's TYPE_ constants; it picks the MediaStore flag set on insert and
     * which default setActualDefaultRingtoneUri replaces.
     */
    private final int mRingtoneType;

    private final ResourceType mType;

    private final RuntimeSkinning mSkinning;

    private static final String NOTIFICATION_FILE = "notification";

    private static final String RINGTONE_FILE = "ringtone";

    private static final String ALARM_FILE = "alarm";

    MediaAudioResource(ResourceType type, int ringtoneType, File path,
            int resId, Resources resources, RuntimeSkinning skinning) {

        // resId is not checked here because 0 is the valid "nothing to apply" value.
        if (type == null || path == null || resources == null || skinning == null) {
            throw new IllegalArgumentException();
        }

        mType = type;
        mRingtoneType = ringtoneType;
        mPath = path;
        mResId = resId;
        mResources = resources;
        mSkinning = skinning;
    }

    static MediaAudioResource newAlarm(SystemSettingsBuilder builder) {

        return newInstance(builder, ResourceType.ALARM, RingtoneManager.TYPE_ALARM,
                R.raw.alarm_sound, ALARM_FILE);
    }

    static MediaAudioResource newNotification(SystemSettingsBuilder builder) {

        return newInstance(builder, ResourceType.NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION,
                R.raw.notification_sound, NOTIFICATION_FILE);
    }

    static MediaAudioResource newRingtone(SystemSettingsBuilder builder) {

        return newInstance(builder, ResourceType.RINGTONE, RingtoneManager.TYPE_RINGTONE,
                R.raw.ringtone_sound, RINGTONE_FILE);
    }

    /**
     * Returns null when the builder has no skin, so callers of the three public factories receive
     * null in that case; getFileStreamPath places targetFile in the app's private files directory.
     */
    private static MediaAudioResource newInstance(
            SystemSettingsBuilder builder, ResourceType type, int ringtoneType,
            int sourceId, String targetFile) {

        if (builder == null || type == null || TextUtils.isEmpty(targetFile)) {
            throw new IllegalArgumentException();
        }

        MediaAudioResource instance = null;

        PackageInfo skin = builder.getSkin();
        if (skin != null) {

            Context context = builder.getContext();

            File path = context.getFileStreamPath(targetFile);

            Resources resources = context.getResources();

            int resId = 0;
            final String packageName = context.getPackageName();
            // The id is kept only when the builder reports it overlaid for this package; otherwise
            // resId stays 0 and the instance is unavailable.
            if (builder.isResourceOverlaid(packageName, sourceId)) {
                resId = sourceId;
            }

            instance = new MediaAudioResource(
                    type, ringtoneType, path, resId, resources, builder.getRuntimeSkinning());
        }

        return instance;
    }

    @Override
    public ResourceType getType() {
        return mType;
    }

    @Override
    public ResourceSource getSource() {
        return ResourceSource.RESOURCE;
    }

    @Override
    public boolean isAvailable() {
        return mResId != 0;
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context context) {

        boolean response = false;

        // Nothing is copied when the id is 0, when it is R.raw.none itself, or when the setter
        // finds it does not overlay R.raw.none in mResources; the stale file is deleted and
        // response stays false.
        if (mResId == 0 || mResId == R.raw.none
                || !srs.isOverlay(context, mResources, R.raw.none, mResId)) {
            Log.w("skin-core/skin-upholsterer",
                    String.format("Cannot apply %s from 0x%08X", mType, mResId));
            mPath.delete();

        } else {
            response = copyResourceToFile(mResources, mResId, mPath);
        }

        final String filename = mPath.getPath();
        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);

        final ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        // Delete any previous entries which match the filename.
        ops.add(ContentProviderOperation.newDelete(uri)
                .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] {filename})
                .build());

        // The delete was queued before this block, so in the batch results index 0 is the delete
        // and index 1 is the insert.
        try {

            if (response) {

                // Reset so that a copy that succeeded still returns false unless the insert yields
                // a uri.
                response = false;

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filename);

                // Reads tags from the freshly copied file, so it must run after
                // copyResourceToFile.
                setMediaInfo(context, filename, values);

                // Only the flag matching this sound type is set; an unrecognised type inserts a
                // row with no flag.
                switch (mRingtoneType) {
                    case RingtoneManager.TYPE_RINGTONE:
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        break;
                    default:
                        break;
                }

                ops.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values)
                        .build());

                final ContentProviderResult[] results =
                        resolver.applyBatch(uri.getAuthority(), ops);

                // results[1] is the insert's result because the delete op was added first; a null
                // uri leaves the current default unchanged.
                if (results[1].uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, mRingtoneType, results[1].uri);
                    response = true;
                } else {
                    Log.w("skin-core/skin-upholsterer", "No Uri created for " + mRingtoneType);
                }
            } else {
                // After a failed copy only the delete op runs, which removes rows pointing at the
                // now deleted file; the default sound is not reset.
                mPath.delete();
                resolver.applyBatch(uri.getAuthority(), ops);
            }

        } catch (RemoteException e) {
            Log.w("skin-core/skin-upholsterer", "Could not set media resource", e);

        } catch (OperationApplicationException e) {
            Log.w("skin-core/skin-upholsterer", "Could not set media resource", e);
        }

        return response;
    }

    @Override
    public String toString() {

        return String.format(
                Locale.ENGLISH, "%s{mPath=%s, mResId=0x%08X, mType=%s, mRingtoneType=%d}",
                this.getClass().getSimpleName(), mPath, mResId, mType, mRingtoneType);
    }

    /**
     * The title is taken from the file's tags. If that is empty, the current skin's application
     * label is used, and failing that the platform's unknown-name string, so the title is never
     * empty. The artist is stored as extracted and may be null.
     */
    private void setMediaInfo(Context context, String file, ContentValues values) {

        String title = null;
        String artist = null;

        // A file that cannot be parsed is logged and leaves title null, which falls through to the
        // fallbacks below.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file);

                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            } finally {
                mmr.release();
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.w("skin-core/skin-upholsterer", "Could not extract meta-data from " + file, e);
        }

        if (TextUtils.isEmpty(title)) {
            try {
                PackageInfo skin = mSkinning.getCurrentSkin(context);
                if (skin != null) {
                    title = String.valueOf(skin.applicationInfo.loadLabel(context.getPackageManager()));
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-upholsterer", "Could not find current skin", e);
            }
            if (TextUtils.isEmpty(title)) {
                title = context.getString(android.R.string.unknownName);
            }
        }

        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
    }

    /**
     * Replaces path with the bytes of raw resource id, copied in 8 KiB chunks; returns false on an
     * I/O error or if setting permissions fails.
     */
    private boolean copyResourceToFile(Resources res, int id, File path) {
        final int copyBufferSize = 8192;

        // Any previous copy is removed first, so a failed copy leaves no file behind, or only a
        // partial one.
        if (path.exists()) {
            path.delete();
        }

        try {

            final InputStream input = res.openRawResource(id);
            try {
                final FileOutputStream output = new FileOutputStream(path);
                try {
                    byte[] buffer = new byte[copyBufferSize];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0 , read);
                    }
                    output.flush();
                    // Syncing the descriptor forces the bytes to storage before the metadata
                    // retriever and MediaStore read the file.
                    output.getFD().sync();

                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }

            // Mode is owner rwx plus read and execute for group and others, so processes other
            // than the owner can read the file; the two -1 values leave the owning user and group
            // unchanged, and a nonzero return means failure.
            if (FileUtils.setPermissions(
                    path.getAbsolutePath(),
                    FileUtils.S_IRWXU |
                    FileUtils.S_IRGRP | FileUtils.S_IXGRP |
                    FileUtils.S_IROTH | FileUtils.S_IXOTH,
                    -1, -1) != 0) {

                return false;
            }

        } catch (IOException e) {
            Log.w("skin-core/skin-upholsterer",
                    String.format("Could not copy 0x%08X to %s", mResId, mPath), e);
            return false;
        }

        return true;
    }
}
