package com.velnenor.runtimeskinning.picker.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Fragment supporting grid view with progress bar and text.
 */
public abstract class GridFragment extends ProgressFragment {
    // --- data

    private final int mGridId;

    private final int mLayoutResId;

    private GridView mGrid;

    private View mEmpty;

    private CharSequence mEmptyText;

    private ListAdapter mAdapter;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted by ensureGrid() and removed in onDestroyView(), so it never runs after mGrid has been
     * cleared.
     */
    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            mGrid.focusableViewAvailable(mGrid);
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onGridItemClick((GridView) parent, v, position, id);
        }
    };

    // --- constructor

    /**
     * Construct a new GridFragment with the given layout resource.
     * <p>
     * If the layout root is a {@link GridView}, then that GridView will be used as this fragment's
     * grid. Otherwise the layout is assumed to contain a {@link GridView} with the ID gridId, and
     * an optional view with the ID android.R.id.empty that is shown when the grid is empty. If
     * that view is a {@link android.widget.TextView} it shows the text set by
     * {@link #setEmptyText(CharSequence)}.
     *
     * @param layoutId a view resource to be returned from {@link #onCreateView(LayoutInflater,
     *                 ViewGroup, Bundle)}.
     * @param gridId the resource ID of the GridView in the layout if the layout root is not
     *               a GridView
     */
    public GridFragment(int layoutId, int gridId) {
        // 0 is never a valid resource ID, so both IDs are required.
        if (layoutId == 0 || gridId == 0) {
            throw new IllegalArgumentException();
        }
        mLayoutResId = layoutId;
        mGridId = gridId;
    }


    // --- methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment framework attaches the view, so it must not be attached here.
        return inflater.inflate(mLayoutResId, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the progress containers have been located. getView() already returns
        // the inflated view here.
        ensureGrid();
    }

    @Override
    public void onDestroyView() {
        // Removed before mGrid is nulled, otherwise a pending focus request would dereference
        // null.
        mHandler.removeCallbacks(mRequestFocus);
        mGrid = null;
        mEmpty = null;
        super.onDestroyView();
    }

    /**
     * Programmatically perform a "click" on an item of the grid. The adapter view must
     * exist and this method must be called on the UI thread.
     *
     * @param view The view that is to be "clicked"
     * @param position The position of the view in the adapter
     * @return true if there was an associated adapter and click listener
     */
    public boolean performGridItemClick(View view, int position) {
        ListAdapter la = getGridAdapter();
        // getGridView() throws IllegalStateException when the fragment has no view.
        return la != null && getGridView().performItemClick(view, position, la.getItemId(position));
    }

    public void onGridItemClick(GridView grid, View view, int position, long id) {

    }

    /**
     * Provide the adapter for the grid view.
     */
    public void setGridAdapter(ListAdapter adapter) {
        // Kept so that ensureGrid() can apply an adapter that was set before the view existed.
        mAdapter = adapter;
        if (mGrid != null) {
            mGrid.setAdapter(adapter);
        }
    }

    public ListAdapter getGridAdapter() {
        return mAdapter;
    }

    /**
     * Throws IllegalStateException before onCreateView has produced a view.
     */
    public GridView getGridView() {
        ensureGrid();
        return mGrid;
    }

    /**
     * Set the text that is shown when the GridView has no content.
     *
     * @param text text to be displayed
     */
    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        // Stored even when no TextView empty view exists yet, so ensureGrid() can apply it later.
        if (mEmpty instanceof TextView) {
            ((TextView) mEmpty).setText(mEmptyText);
        }
    }

    /**
     * Control whether the grid content is being displayed. Set this to {@code true} to show
     * the content, {@code false} to show the progress container instead.
     *
     * @param show whether to display the grid content
     */
    public void setGridShown(boolean show) {
        setContentShown(show, true);
    }


    /**
     * Like {@link #setGridShown} but does not animate the changes.
     */
    public void setGridShownNoAnimation(boolean show) {
        setContentShown(show, false);
    }

    /**
     * Sets the selection to the given position.
     */
    public void setSelection(int position) {
        ensureGrid();
        mGrid.setSelection(position);
    }

    /**
     * Get the position of the current selected item
     */
    public int getSelectedPosition() {
        ensureGrid();
        return mGrid.getSelectedItemPosition();
    }

    /**
     * Get the row ID of the currently selected item.
     */
    public long getSelectedItemId() {
        ensureGrid();
        return mGrid.getSelectedItemId();
    }

    /**
     * Locate the GridView instance in this fragment if it hasn't been located yet.
     * Populates mGrid and potentially mEmpty.
     */
    private void ensureGrid() {
        if (mGrid != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("No content view");
        }
        // A GridView root has no separate empty view, so mEmpty stays null.
        if (root instanceof GridView) {
            mGrid = (GridView) root;
        } else {
            View gridView = root.findViewById(mGridId);
            if (!(gridView instanceof GridView)) {
                // The ID is printed as eight hex digits, for example 255 becomes 0x000000FF.
                throw new IllegalStateException(
                        String.format("0x%08X is not a GridView", mGridId));
            }
            mGrid = (GridView) gridView;
            mEmpty = root.findViewById(android.R.id.empty);
            // The layout is not required to contain an android.R.id.empty view.
            mGrid.setEmptyView(mEmpty);
        }

        mGrid.setOnItemClickListener(mOnItemClickListener);
        if (mAdapter != null) {
            // Applies an adapter and empty text that were set before the grid was located.
            setGridAdapter(mAdapter);
        }
        if (mEmptyText != null) {
            setEmptyText(mEmptyText);
        }
        // Posted rather than run directly, so focus is requested after the current view setup has
        // finished.
        mHandler.post(mRequestFocus);
    }
}
