package com.velnenor.runtimeskinning.picker.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Fragment supporting a view with a progress container and a content container.
 * <p>
 * After the view has been created, the containers with the IDs set through
 * {@link #setProgressContainer(int)} and {@link #setContentContainerId(int)} are looked up in the
 * root view, and either the content or the progress container can be shown, optionally animated.
 */
public abstract class ProgressFragment extends Fragment {
    // --- data

    private View mContentContainer;

    private View mProgressContainer;

    private int mProgressContainerId;

    private int mContentContainerId;

    private boolean mContentShown;

    /**
     * Set by onSaveInstanceState() and cleared by onResume().
     */
    private boolean mStateSaved;

    // --- lifecycle

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureProgress();
    }

    @Override
    public void onDestroyView() {
        mContentContainer = null;
        mProgressContainer = null;
        // Reset so that the next view takes its initial state from the content container's
        // visibility.
        mContentShown = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mStateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }

    // --- methods

    public void setProgressContainer(int id) {
        mProgressContainerId = id;
        // Forgets the cached view, so the next ensureProgress() looks up the new ID.
        mProgressContainer = null;
    }

    public void setContentContainerId(int id) {
        mContentContainerId = id;
        mContentContainer = null;
    }

    private void ensureProgress() {
        // The lookup is skipped only when both containers were found. If an ID is missing, it is
        // retried on every call.
        if (mContentContainer != null && mProgressContainer != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("No content view");
        }
        mProgressContainer = root.findViewById(mProgressContainerId);
        mContentContainer = root.findViewById(mContentContainerId);

        // If there is no content container, the content counts as hidden and the progress
        // container is shown.
        mContentShown = false;
        if (mContentContainer != null) {
            mContentShown = mContentContainer.getVisibility() == View.VISIBLE;
        }
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(mContentShown ? View.GONE : View.VISIBLE);
        }
    }

    protected void setContentShown(boolean shown, boolean animate) {
        ensureProgress();
        // Unchanged state is a no-op, so no animation is restarted.
        if (mContentShown == shown) {
            return;
        }
        mContentShown = shown;
        if (shown) {
            setVisibility(mProgressContainer, animate, android.R.anim.fade_out, View.GONE);
            setVisibility(mContentContainer, animate, android.R.anim.fade_in, View.VISIBLE);
        } else {
            setVisibility(mProgressContainer, animate, android.R.anim.fade_in, View.VISIBLE);
            setVisibility(mContentContainer, animate, android.R.anim.fade_out, View.GONE);
        }
    }

    /**
     * Get the {@link FragmentManager} for interacting with fragments associated with this fragment,
     * or null if the instance state has already been saved.
     */
    protected FragmentManager getFragmentManagerNoStateLoss() {
        // Null after the state is saved, so callers can skip fragment transactions that would
        // throw IllegalStateException after onSaveInstanceState().
        return !mStateSaved ? getFragmentManager() : null;
    }

    /**
     * Get a private fragment manager for placing and managing {@link Fragment}s inside of this
     * Fragment, or null if the instance state has already been saved.
     */
    protected FragmentManager getChildFragmentManagerNoStateLoss() {
        return !mStateSaved ? getChildFragmentManager() : null;
    }

    /** Returns whether the instance state has been saved since the fragment was last resumed. */
    protected boolean isInstanceStateSaved() {
        return mStateSaved;
    }

    private void setVisibility(View view, boolean animate, int animationResId, int visibility) {
        if (view == null) {
            return;
        }
        if (animate) {
            view.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), animationResId));
        } else {
            // Stops any running fade so it does not override the new visibility.
            view.clearAnimation();
        }
        // The visibility is set at once, and the animation only plays over it.
        view.setVisibility(visibility);
    }
}
