package com.velnenor.runtimeskinning.picker;

import android.content.Context;
import android.content.Loader;

import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.AsyncHandlerLoader;

import java.util.List;

/**
 * Loader to load {@link Skin} instances.
 * 
 * @see #SkinLoader(Context, SkinManager)
 */
public class SkinLoader extends AsyncHandlerLoader<SkinLoader.LoaderResult> {
    /**
     * The manager is used on the background thread in loadInBackground.
     */
    private final SkinManager mSkinManager;

    private PackageChangeReceiver mReceiver;
    private String mChangedPackageName;
    private LoaderResult mData;

    /**
     * Creates a new {@link SkinLoader} related to given <code>context</code>.
     * 
     * @param context
     *            the context.
     * @param skinManager
     *            an existing skin manager.
     */
    public SkinLoader(final Context context, final SkinManager skinManager) {
        super(context);

        if (context == null || skinManager == null) {
            throw new NullPointerException();
        }

        mSkinManager = skinManager;
    }

    // Called when the loader is being reset (default is do nothing).
    @Override
    protected void onReset() {
        super.onReset();

        if (mReceiver != null) {
            // The receiver stays registered from the first start until reset, including while the
            // loader is stopped.
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    // Called when the loader is starting business (default is do nothing).
    @Override
    protected void onStartLoading() {
        // A cached result is redelivered with changedSkin cleared, so a package change is reported
        // by only one delivery.
        if (mData == null || takeContentChanged()) {
            // If no data, or content is known to have changed, start loading.
            forceLoad();
        } else {
            mData.changedSkin = null;
            deliverResult(mData);
        }

        if (mReceiver == null) {
            // The observer calls onContentChanged when a package changes, which forces a reload
            // while the loader is started.
            mReceiver =
                    new PackageChangeReceiver(
                            new Loader.ForceLoadContentObserver(), this);
            getContext().registerReceiver(mReceiver, mReceiver.getFilter());
        }
    }

    @Override
    public void deliverResult(final LoaderResult data) {
        // The last result is kept so onStartLoading can redeliver it without reloading.
        mData = data;
        super.deliverResult(data);
    }

    @Override
    public LoaderResult loadInBackground() {
        final String changedPackageName;
        // The changed name applies to one load only and is cleared once it is read.
        synchronized (this) {
            changedPackageName = mChangedPackageName;
            mChangedPackageName = null;
        }
        final Skin changedSkin =
                (changedPackageName == null) ? null : mSkinManager
                        .getSkin(changedPackageName);
        return new LoaderResult(mSkinManager.getSkins(), changedSkin);
    }

    /**
     * Records the name of the changed package for the next load.
     * 
     * @param packageName
     *            the name of the changed package.
     */
    void onPackageChanged(final String packageName) {
        // Must be called before the reload that the receiver triggers, so that load reports this
        // package's skin.
        synchronized (this) {
            mChangedPackageName = packageName;
        }
    }

    static final class LoaderResult {
        public final List<Skin> skins;
        /**
         * This field is not final, because onStartLoading clears it on redelivery.
         */
        public Skin changedSkin;

        LoaderResult(final List<Skin> data, final Skin changed) {
            skins = data;
            changedSkin = changed;
        }
    }
}
