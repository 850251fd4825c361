/*
 * Host stand-in for the device's media provider (authority "media"): Robolectric's own refuses
 * the app's sound rows. Each volume's rows live in one SQLite table, which really takes the
 * inserts, deletes and queries the app makes.
 */
package com.velnenor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class MediaProviderStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers the stand-in as the "media" provider of this Robolectric run. */
    public static MediaProviderStandIn register() {
        return Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
                + " _data TEXT, title TEXT, artist TEXT, is_ringtone INTEGER,"
                + " is_notification INTEGER, is_alarm INTEGER)");
        return true;
    }

    private static String volume(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(String selection) {
        return "volume=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = volume(uri);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the URI's first segment, the volume, narrows rows here (in delete and update too),
        // so an item URI ending in an id still matches the whole volume; the platform's media
        // provider narrows such a URI to that one item.
        return mDb.query("files", projection, where(selection), args(uri, selectionArgs), null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri));
        long id = mDb.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
