/*
 * Hosts a RecyclerView inside a ProgressFragment, with an optional empty view that shows or hides
 * as the adapter's item count changes. onCreateView inflates the layout given to the constructor.
 * onViewCreated then finds the RecyclerView and empty view and applies any adapter and empty text
 * set before the view existed. The adapter and text outlive the view, but the RecyclerView and
 * empty-view references exist only between onViewCreated and onDestroyView. getRecycler, and the
 * methods built on it, throw outside that window.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class RecyclerViewFragment extends ProgressFragment {

    private final int mLayoutResId;
    private final int mRecyclerId;

    private RecyclerView.Adapter<?> mAdapter;
    private RecyclerView mRecycler;

    private View mEmpty;
    private CharSequence mEmptyText;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Dereferences mRecycler, so onDestroyView removes this from the handler before it clears that
     * field.
     */
    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            mRecycler.focusableViewAvailable(mRecycler);
        }
    };

    /**
     * setAdapter keeps this registered with at most one adapter at a time. Each full change,
     * insert or removal re-runs checkEmpty.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Full-change notifications refresh the empty view, as do item-range inserts and
            // removals below.
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkEmpty();
        }
    };

    public RecyclerViewFragment(final int layoutResId, final int recyclerId) {
        if (layoutResId == 0 || recyclerId == 0) {
            throw new IllegalArgumentException();
        }
        mLayoutResId = layoutResId;
        mRecyclerId = recyclerId;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(mLayoutResId, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureRecycler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a focus request still waiting in the queue, which would otherwise run against
        // the mRecycler reference cleared on the next line.
        mHandler.removeCallbacks(mRequestFocus);
        mRecycler = null;
        mEmpty = null;
    }

    /**
     * Before onViewCreated or after onDestroyView, this throws IllegalStateException.
     */
    public RecyclerView getRecycler() {
        if (mRecycler == null) {
            throw new IllegalStateException("RecyclerView not created yet");
        }
        return mRecycler;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return getRecycler().getLayoutManager();
    }

    /**
     * The adapter may be set before the view exists; it is stored and attached in ensureRecycler.
     * A null adapter detaches the current one. The empty-view observer stays registered with the
     * current adapter and only acts once an empty view has been found.
     */
    public void setAdapter(final RecyclerView.Adapter<?> adapter) {
        // Unregistering first means that passing the current adapter again, as ensureRecycler
        // does, does not register the observer with it twice.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;

        if (mRecycler != null) {
            mRecycler.setAdapter(adapter);
        }
    }

    public void setEmptyText(final CharSequence emptyText) {
        mEmptyText = emptyText;
        if (mEmpty instanceof TextView) {
            ((TextView)mEmpty).setText(emptyText);
        }
    }

    /**
     * Both variants forward to ProgressFragment.setContentShown and differ only in its second
     * argument: true here, false below.
     */
    public void setRecyclerShown(final boolean shown) {
        setContentShown(shown, true);
    }

    public void setRecyclerShownNoAnimation(final boolean shown) {
        setContentShown(shown, false);
    }

    /**
     * Needs an attached activity and a created RecyclerView, so call it from onViewCreated or
     * later. It installs a vertical, non-reversed LinearLayoutManager.
     */
    public void setDefaultListLayout() {
        final Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Cannot set layout when not attached to an activity");
        }
        final LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        llm.setSmoothScrollbarEnabled(true);
        final RecyclerView view = getRecycler();
        view.setHasFixedSize(false);
        view.setLayoutManager(llm);
    }

    private void checkEmpty() {
        if (mEmpty != null && mAdapter != null) {
            // Runs only when both an empty view and an adapter exist. Example: removing the single
            // remaining item drops getItemCount() to 0, so onItemRangeRemoved makes the empty view
            // VISIBLE; inserting one item sets it back to GONE.
            if (mAdapter.getItemCount() == 0) {
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                mEmpty.setVisibility(View.GONE);
            }
        }
    }

    private void ensureRecycler() {
        // The null check makes this run once per created view; later calls do nothing until
        // onDestroyView clears mRecycler.
        if (mRecycler == null) {
            final View view = getView();
            if (view == null) {
                throw new IllegalStateException("No content view");
            }

            // When the root view is itself the RecyclerView, no empty view is looked up, so
            // checkEmpty never changes anything for that layout.
            if (view instanceof RecyclerView) {
                mRecycler = (RecyclerView)view;
            } else {
                final View recycler = view.findViewById(mRecyclerId);
                if (recycler instanceof RecyclerView) {
                    mRecycler = (RecyclerView)recycler;
                    mEmpty = view.findViewById(android.R.id.empty);
                    if (mEmpty != null) {
                        checkEmpty();
                    }
                } else {
                    throw new IllegalStateException(String.format("0x%08X is not a RecyclerView", mRecyclerId));
                }
            }

            // Attaches an adapter that was set before the view existed, and registers the observer
            // with it again through setAdapter.
            if (mAdapter != null) {
                setAdapter(mAdapter);
            }

            if (mEmptyText != null) {
                setEmptyText(mEmptyText);
            }

            // Posting defers the focus request to a later main-loop turn, after onViewCreated has
            // returned.
            mHandler.post(mRequestFocus);
        }
    }

}
