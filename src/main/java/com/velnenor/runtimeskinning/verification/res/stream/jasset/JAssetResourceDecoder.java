/*
 * Opens one skin package in its own AssetManager and Resources and offers two walks over it. One
 * walk decodes the resources.arsc table with the JAsset ARSC decoder into a JAssetResourceBuilder
 * and the caller's visitor; the other walks the zip entries under assets/. The cookie from
 * addAssetPath is stamped on each TypedValue the builder fills, and the open methods refuse values
 * that carry another cookie. close releases the AssetManager.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.jasset.arsc.ArscDecoder;
import com.velnenor.jasset.util.visitors.StrictResourceChunkVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.AssetVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceDecoder;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceVisitor;
import com.velnenor.runtimeskinning.verification.res.stream.SkinAsset;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class JAssetResourceDecoder implements ResourceDecoder, Closeable {

    /**
     * Prefix that selects zip entries for AssetVisitor and is stripped from their names.
     */
    private static final String ASSETS_PATH = "assets/";

    private final SkinAsset mAsset;

    private final int mCookie;

    private final String mScanPath;

    private final AssetManager mAssetManager;

    private final Resources mResources;

    JAssetResourceDecoder(String scanPath, SkinAsset asset) {
        if (scanPath == null || asset == null) {
            throw invalidArgument();
        }
        mScanPath = scanPath;
        mAsset = asset;
        mAssetManager = new AssetManager();
        mCookie = mAssetManager.addAssetPath(mScanPath);
        // A cookie of 0 means the path could not be added, so the manager is closed before
        // throwing.
        if (mCookie == 0) {
            mAssetManager.close();
            throw invalidArgument(scanPath);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        // Built with default display metrics and no Configuration.
        mResources = new Resources(mAssetManager, metrics, null);
    }

    @Override
    public void close() {
        mAssetManager.close();
    }

    @Override
    public boolean accept(ResourceVisitor visitor) throws IOException {
        if (visitor == null) {
            throw invalidArgument();
        }
        boolean accepted = false;
        JAssetEntryInputBlock block = new JAssetEntryInputBlock(mAsset.getEntry("resources.arsc"));
        try {
            // The ArscDecoder feeds a StrictResourceChunkVisitor, which forwards to a
            // JAssetVisitor. That visitor fills resources through a new builder bound to this
            // decoder and passes them on to the caller's visitor.
            new ArscDecoder(block)
                    .accept(new StrictResourceChunkVisitor(1,
                    new JAssetVisitor(new JAssetResourceBuilder(this), visitor)));
            accepted = true;
        } catch (AbortException e) {
            accepted = false;
        } finally {
            // The block is closed whether the walk finishes, aborts or fails.
            block.close();
        }
        return accepted;
    }

    @Override
    public boolean accept(AssetVisitor visitor) throws IOException {
        if (visitor == null) {
            throw invalidArgument();
        }
        boolean accepted = false;
        ZipEntry ze;
        String path;
        ZipInputStream zis = new ZipInputStream(mAsset.getStream());
        try {
            while ((ze = zis.getNextEntry()) != null) {
                path = ze.getName();
                // A single entry with an empty name fails the whole walk.
                if (TextUtils.isEmpty(path)) {
                    throw new IOException("Empty path name in " + mScanPath);
                }
                if (!path.startsWith(ASSETS_PATH)) {
                    continue;
                }
                // For example, "assets/fonts/a.ttf" reaches the visitor as "fonts/a.ttf", and an
                // entry named exactly "assets/" reaches it as an empty string. A false from the
                // visitor stops the walk and returns false, and the finally block still closes the
                // stream.
                if (!visitor.visitAsset(mAssetManager, path.substring(ASSETS_PATH.length()))) {
                    return false;
                }
            }
            accepted = true;
        } finally {
            zis.close();
        }
        return accepted;
    }

    @Override
    public String toString() {
        return mScanPath;
    }

    InputStream openStream(TypedValue tv) throws IOException {
        // tv.string holds the file path inside the package. A value from another package, or one
        // with no path, is rejected.
        if (mCookie == -1 || tv.assetCookie != mCookie || tv.string == null) {
            throw new IOException("Cannot open stream from " + tv);
        }
        return mAssetManager.openNonAsset(mCookie, String.valueOf(tv.string));
    }

    XmlResourceParser openXml(TypedValue tv) throws IOException {
        if (mCookie == -1 || tv.assetCookie != mCookie || tv.string == null) {
            throw new IOException("Cannot open XML document from " + tv);
        }
        return mAssetManager.openXmlResourceParser(mCookie, String.valueOf(tv.string));
    }

    AssetFileDescriptor openAssetFileDescriptor(TypedValue tv) throws IOException {
        if (mCookie == -1 || tv.assetCookie != mCookie || tv.string == null) {
            throw new IOException("Cannot open file descriptor from " + tv);
        }
        return mAssetManager.openNonAssetFd(String.valueOf(tv.string));
    }

    private static IllegalArgumentException invalidArgument() {
        return new IllegalArgumentException();
    }

    private static IllegalArgumentException invalidArgument(String message) {
        return new IllegalArgumentException(message);
    }

    int getCookie() {
        return mCookie;
    }

    Resources getResources() {
        return mResources;
    }

    /**
     * Caught by accept(ResourceVisitor) and turned into a false result, so throwing it stops the
     * table walk without reporting an error.
     */
    static final class AbortException extends IOException {
        // abort parsing
    }
}
