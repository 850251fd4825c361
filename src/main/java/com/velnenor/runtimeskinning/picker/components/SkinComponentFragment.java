/*
 * Shows the overlay components of one installed skin package in a list. The package name travels
 * from newInstance through the fragment arguments. Once the activity exists, the fragment resolves
 * the Skin, wires a SkinComponentAdapter and starts a SkinComponentLoader, keeping the progress
 * view up until the first result arrives. Each outcome is reported to the hosting activity through
 * Callbacks, where a null Skin means no skin could be shown.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;

import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinManager;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.RecyclerViewFragment;
import com.velnenor.runtimeskinning.picker.util.SimpleDataModel;

public class SkinComponentFragment extends RecyclerViewFragment {
    private static final String KEY_PACKAGE = "package";
    /**
     * No-op callbacks used whenever no activity implementing Callbacks is attached, so mCallbacks
     * is never null and calls on it need no check.
     */
    private static Callbacks DUMMY = new Callbacks() {
        @Override
        public void onSkinComponentsShown(Skin value) {
        }
    };

    public interface Callbacks {
        void onSkinComponentsShown(Skin value);
    }

    /**
     * Rejects any Uri that UriUtil does not accept as a package Uri, and stores only the extracted
     * package name, which onActivityCreated reads back.
     */
    public static SkinComponentFragment newInstance(Uri packageUri) {
        if (!UriUtil.isPackageUri(packageUri)) {
            throw new IllegalArgumentException();
        }

        SkinComponentFragment fragment = new SkinComponentFragment();

        Bundle arguments = new Bundle();
        arguments.putString(KEY_PACKAGE, UriUtil.getPackageName(packageUri));
        fragment.setArguments(arguments);

        return fragment;
    }

    private Callbacks mCallbacks = DUMMY;

    private Skin mSkin;
    private SkinComponentAdapter mAdapter;

    public SkinComponentFragment() {
        super(R.layout.skin_component_fragment, R.id.recyclerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, loader results go to the no-op callbacks instead of the old activity.
        mCallbacks = DUMMY;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentContainerId(R.id.contentContainer);
        setProgressContainer(R.id.progressContainer);

        Activity activity = getActivity();

        SkinManager manager = new SkinManager(activity);
        // A null result here skips loading entirely, and the else branch below reports null
        // instead.
        mSkin = manager.getSkin(getArguments().getString(KEY_PACKAGE));

        mAdapter = new SkinComponentAdapter(activity);
        setAdapter(mAdapter);
        setEmptyText(getString(R.string.skin_picker_components_fragment_empty));

        // Keeps the progress container visible until onLoadFinished shows the list.
        setRecyclerShown(false);

        getRecycler().setItemAnimator(new DefaultItemAnimator());

        if (mSkin != null) {
            getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SimpleDataModel<SkinComponent>>() {
                @Override
                public Loader<SimpleDataModel<SkinComponent>> onCreateLoader(int id, Bundle args) {
                    return new SkinComponentLoader(getActivity(), mSkin.getPackageInfo());
                }

                @Override
                public void onLoadFinished(Loader<SimpleDataModel<SkinComponent>> loader, SimpleDataModel<SkinComponent> data) {
                    mAdapter.setDataModel(data);

                    // A null model, as opposed to an empty one, is reported as a missing skin.
                    if (data == null) {
                        mCallbacks.onSkinComponentsShown(null);
                    } else {
                        mCallbacks.onSkinComponentsShown(mSkin);
                    }

                    // The switch from progress to list is animated only when the fragment is
                    // resumed; otherwise the list appears at once.
                    if (isResumed()) {
                        setRecyclerShown(true);
                    } else {
                        setRecyclerShownNoAnimation(true);
                    }
                }

                @Override
                public void onLoaderReset(Loader<SimpleDataModel<SkinComponent>> loader) {
                    mAdapter.setDataModel(null);
                    mCallbacks.onSkinComponentsShown(null);
                }
            });
        } else {
            mCallbacks.onSkinComponentsShown(null);
        }

        setDefaultListLayout();
    }
}
