/*
 * Shows the market's theme categories as pages of a ViewPager with a tab strip, one item grid per
 * category, plus a search box that filters every grid and offers suggestions. Loading starts in
 * onActivityCreated, and the mAbort timer shows an error dialog if no result arrives in time.
 * onResult builds one grid adapter per category index, registers each with the shared filter list
 * and sets page titles and suggestions. Child page fragments register with this parent by position
 * when their activity is created, receive the adapter for that position, and unregister on detach.
 * Query changes filter all grids and, after a short delay, move to a category that still has
 * matches.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.FilterableTextChangeListenerList;
import com.velnenor.runtimeskinning.picker.util.OnResultListener;
import com.velnenor.runtimeskinning.picker.util.ProgressFragment;
import com.velnenor.runtimeskinning.picker.util.SimpleDialogFragment;
import com.velnenor.runtimeskinning.picker.util.SlidingPagerTabStrip;

import java.util.Collection;
import java.util.Locale;

public class SonySelectGridPagerFragment extends ProgressFragment implements OnResultListener<Market.MarketCategories>, SearchView.OnQueryTextListener {
    private static final String STATE_SEARCH_FOCUSED = "search_focused";
    private static final String STATE_SEARCH_QUERY = "search";
    /**
     * Milliseconds of SystemClock.uptimeMillis allowed between starting a load and getting a
     * result, so one minute.
     */
    private static final long MARKET_TIMEOUT = 60000;
    /**
     * Debounce before changePagerTab runs; each text change reschedules it, so the tab moves only
     * 200 ms after the last change.
     */
    private static final long SEARCH_INPUT_DELAY = 200;
    /**
     * Used to launch the menu action and, in isWhatsNewSupported, to check that some activity
     * resolves it.
     */
    private static final Intent INTENT_WHATS_NEW = new Intent(Intent.ACTION_VIEW, Uri.parse("entrance://app/themes"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    private SearchView mSearchView;
    private SearchSuggestionAdapter mSearchAdapter;
    private boolean mSearchFocused;
    private CharSequence mSearchText;
    private GridPagerAdapter mAdapter;
    private View mEmpty;
    private ViewPager mPager;
    private Market.MarketCategories mResult;
    /**
     * Token returned by the market's startLoading and needed to stop that load; null while no load
     * is pending.
     */
    private Object mToken;
    private Market mMarket;
    /**
     * Timeout action: cancels a pending load and shows the error dialog, doing nothing once the
     * fragment has no activity.
     */
    private final Runnable mAbort = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                if (mToken != null) {
                    mMarket.stopLoading(activity, mToken);
                    mToken = null;
                }
                onShowErrorDialog();
            }
        }
    };
    /**
     * Posted with SEARCH_INPUT_DELAY by both query listeners.
     */
    private final Runnable mChangeTabIfNeeded = new Runnable() {
        @Override
        public void run() {
            changePagerTab();
        }
    };
    private final Handler mHandler = new Handler();
    /**
     * Grid adapters keyed by category index, rebuilt on each result and cleared with the view.
     */
    private final SparseArray<SonySelectGridAdapter> mAdapters = new SparseArray<>();
    /**
     * Passes query text and submits on to every registered grid adapter.
     */
    private final FilterableTextChangeListenerList mFilterable = new FilterableTextChangeListenerList();
    /**
     * Live child page fragments keyed by pager position, kept by addChildFragment and
     * removeChildFragment.
     */
    private final SparseArray<PagedSonySelectGridFragment> mFragments = new SparseArray<>();
    /**
     * Uptime at which the timed load started, or null when no load is being timed; onResume uses
     * it to re-arm the timeout.
     */
    private Long mMarketStartLoading = null;

    public SonySelectGridPagerFragment() {
        /* empty constructor */
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The restored search state is applied later, in onCreateOptionsMenu.
        if (savedInstanceState != null) {
            mSearchText = savedInstanceState.getCharSequence(STATE_SEARCH_QUERY);
            mSearchFocused = savedInstanceState.getBoolean(STATE_SEARCH_FOCUSED);
        }

        Activity activity = getActivity();
        mAdapter = new GridPagerAdapter(getChildFragmentManager());
        setContentContainerId(R.id.contentContainer);
        setProgressContainer(R.id.progressContainer);
        mSearchAdapter = new SearchSuggestionAdapter(activity);
        // Progress stays visible until onResult shows the content.
        setContentShown(false, false);
        setHasOptionsMenu(true);

        mMarket = MarketHelper.getMarket(activity);

        // Must follow the mMarket assignment, which startLoading uses.
        startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMarketStartLoading != null) {
            // Example: a load started at uptime 10000 and resumed at 50000 leaves 20000 ms; if the
            // time is already past, the abort is posted to run at once.
            long timeLeft = (mMarketStartLoading + MARKET_TIMEOUT) - SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mAbort);
            if (timeLeft > 0) {
                mHandler.postDelayed(mAbort, timeLeft);
            } else {
                mHandler.post(mAbort);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Activity activity = getActivity();
        // Cleanup runs only while a load is outstanding.
        if (activity != null && mToken != null) {
            mMarket.stopLoading(activity, mToken);
            mHandler.removeCallbacks(mAbort);
            mHandler.removeCallbacks(mChangeTabIfNeeded);
            mMarketStartLoading = null;
            mToken = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sonyselect_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mEmpty = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onDestroyView() {
        mPager = null;
        mEmpty = null;
        mSearchView = null;
        mSearchAdapter = null;
        // Adapters hold views of this layout, so they are dropped with it.
        mAdapters.clear();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sonyselect_options, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchView.setQueryHint(getText(R.string.skin_picker_action_search_theme_hint));
        mSearchView.setOnQueryTextListener(this);
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query and submits it, so every grid is filtered with empty
                // text again.
                mSearchView.setQuery(null, true);
                return true;
            }
        });
        // Restores an earlier query: expand, set the text without submitting, and drop focus if it
        // was not focused when saved.
        if (!TextUtils.isEmpty(mSearchText)) {
            searchMenu.expandActionView();
            mSearchView.setQuery(mSearchText, false);
            if (!mSearchFocused) {
                mSearchView.clearFocus();
            }
        }
        mSearchView.setSuggestionsAdapter(mSearchAdapter);
        mSearchView.setOnSuggestionListener(mSearchAdapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is hidden when no activity can handle the intent.
        if (!isWhatsNewSupported()) {
            menu.removeItem(R.id.action_whats_new);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_whats_new) {
            Activity activity = getActivity();
            if (activity != null) {
                try {
                    activity.startActivity(INTENT_WHATS_NEW);
                } catch (ActivityNotFoundException e) {
                    // Just eat this exception as "What's New" is not really vital...
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // The error dialog is built with this request code; a result carrying it closes the
        // activity.
        if (activity != null && requestCode == R.id.skin_picker_request_sony_select_not_available) {
            activity.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSearchView != null) {
            // Saved only once the options menu has created the search view.
            outState.putCharSequence(STATE_SEARCH_QUERY, mSearchView.getQuery());
            outState.putBoolean(STATE_SEARCH_FOCUSED, mSearchView.hasFocus());
        }
    }

    @Override
    public void onResult(Market.MarketCategories result) {
        // Any result, even null, ends the timeout.
        mHandler.removeCallbacks(mAbort);
        mMarketStartLoading = null;
        Activity activity = getActivity();
        // Results for a detached, view-less or removing fragment are ignored.
        if (activity == null || getView() == null || isRemoving()) {
            return; // Nothing more to do
        }

        // Old data is dropped before rebuilding, so a null result leaves no adapters and pages get
        // null grids.
        mResult = null;
        mFilterable.clear();
        mAdapters.clear();

        if (result == null) {
            Log.w("skin-core/skin-selector", "No categories delivered from market");
            onShowErrorDialog();
        } else if (mPager != null) {
            int numberOfCategories = result.getNumberOfCategories();
            setEmpty(numberOfCategories == 0);

            mResult = result;

            // Index i gets both title i and adapter i, matching pager position i.
            String[] titles = new String[numberOfCategories];
            for (int i = 0; i < numberOfCategories; i++) {
                Market.MarketCategory category = result.getCategory(i);
                titles[i] = category.getName();
                SonySelectGridAdapter a = new SonySelectGridAdapter(activity, category);
                mAdapters.put(i, a);
                mFilterable.add(a);
            }
            mAdapter.setPageTitles(titles);
            mSearchAdapter.setSuggestions(result.getSearchSuggestions());

            // Assign the adapter on first result, otherwise just notify the
            // already assigned adapter about the changed data.
            if (mPager.getAdapter() == null) {
                mPager.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            // The tab strip is rebound to the pager on every result.
            SlidingPagerTabStrip tabStrip = (SlidingPagerTabStrip) getView().findViewById(R.id.pager_tabs);
            tabStrip.setViewPager(mPager);
        }

        // Regardless of internal data status, ensure all active fragments get
        // the new state of data.
        for (int i = 0; i < mFragments.size(); i++) {
            updateChildFragment(mFragments.valueAt(i), mFragments.keyAt(i));
        }

        // Content is shown even on the error path.
        setContentShown(true, true);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mFilterable.onQueryTextChange(newText);
        mHandler.removeCallbacks(mChangeTabIfNeeded);
        // Removing first keeps only one tab change pending, measured from the latest keystroke.
        mHandler.postDelayed(mChangeTabIfNeeded, SEARCH_INPUT_DELAY);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mFilterable.onQueryTextSubmit(query);
        mHandler.removeCallbacks(mChangeTabIfNeeded);
        mHandler.postDelayed(mChangeTabIfNeeded, SEARCH_INPUT_DELAY);
        return true;
    }

    /**
     * If the current page's filtered grid is empty, jumps to the first category with items; stays
     * put if none has any. Example: on page 2 with no matches, page 0 empty and page 1 with 3
     * items, the pager moves to page 1.
     */
    private void changePagerTab() {
        if (mPager != null && mResult != null) {
            int current = mPager.getCurrentItem();
            SonySelectGridAdapter a = mAdapters.get(current);
            if (a.getCount() == 0) {
                final int length = mResult.getNumberOfCategories();
                for (int i = 0; i < length; i++) {
                    SonySelectGridAdapter adapter = mAdapters.get(i);
                    if (adapter.getCount() > 0) {
                        mPager.setCurrentItem(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts one load and arms the timeout. If the market does not support the ALL selection,
     * timeout stays 0 and no start time is recorded, so mAbort runs right away and shows the error
     * dialog.
     */
    private void startLoading() {
        mMarketStartLoading = null;
        final Activity activity = getActivity();
        if (activity != null) {
            long timeout = 0;
            if (mMarket.isSelectionSupported(activity, Market.ThemeSelection.ALL)) {
                mMarketStartLoading = SystemClock.uptimeMillis();
                mToken = mMarket.startLoading(activity, Market.ThemeSelection.ALL, this);
                timeout = MARKET_TIMEOUT;
            } else {
                Log.e("skin-core/skin-selector", getClass().getSimpleName() + " created without supporting Market");
            }
            // Removing first leaves a single pending abort.
            mHandler.removeCallbacks(mAbort);
            mHandler.postDelayed(mAbort, timeout);
        }
    }

    private void setEmpty(boolean empty) {
        if (mEmpty != null) {
            mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (mPager != null) {
            mPager.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called by a child page once its activity is created; records it and binds its data.
     */
    private void addChildFragment(PagedSonySelectGridFragment fragment, int position) {
        mFragments.put(position, fragment);
        updateChildFragment(fragment, position);
    }

    /**
     * Unregisters the page and detaches its grid adapter.
     */
    private void removeChildFragment(int position) {
        PagedSonySelectGridFragment fragment = mFragments.get(position);
        mFragments.remove(position);
        if (fragment != null) {
            fragment.setGridAdapter(null);
        }
    }

    /**
     * Binds the adapter for this position and lets the adapter know its fragment. Before a result,
     * or for a position beyond the category count, the page gets a null adapter and its grid is
     * hidden.
     */
    private void updateChildFragment(PagedSonySelectGridFragment fragment, int position) {
        SonySelectGridAdapter adapter = null;
        if (mResult != null && mResult.getNumberOfCategories() > position) {
            adapter = mAdapters.get(position);
            if (adapter != null) {
                adapter.setGridFragment(fragment);
            }
        }

        fragment.setGridAdapter(adapter);
        fragment.setGridShownNoAnimation(adapter != null);
    }

    private void onShowErrorDialog() {
        // No dialog is shown when no manager is returned.
        FragmentManager fm = getChildFragmentManagerNoStateLoss();
        if (fm != null) {
            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_error_title)
                    .setMessage(R.string.skin_picker_error_message_sonyselect)
                    .setPositiveButton(android.R.string.ok)
                    .setRequestCode(R.id.skin_picker_request_sony_select_not_available)
                    .create().show(fm, "dialog");
        }
    }

    /**
     * True only while attached and some activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isWhatsNewSupported() {
        Activity activity = getActivity();
        if (activity != null) {
            ResolveInfo ri = activity.getPackageManager().resolveActivity(INTENT_WHATS_NEW, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null;
        }
        return false;
    }

    /**
     * Page count follows mResult and titles are replaced per result. Each page is a new child
     * fragment carrying only its position; its data arrives when it registers through
     * addChildFragment.
     */
    private class GridPagerAdapter extends FragmentStatePagerAdapter {
        private String[] mTitles;

        public GridPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return PagedSonySelectGridFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Zero pages until a result arrives.
            return mResult == null ? 0 : mResult.getNumberOfCategories();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null for positions without a title.
            if (mTitles != null && position < mTitles.length) {
                return mTitles[position];
            }
            return null;
        }

        void setPageTitles(String[] titles) {
            mTitles = titles;
        }
    }

    /**
     * Child fragment that present an actual grid with market items, managed by
     * the {@link GridPagerAdapter} running in the parent
     * {@code SonySelectGridPagerFragment}. This class is publicly visible to
     * make the ChildFragmentManager happy when restoring fragments, even though
     * it has an internal and private concept.
     *
     */
    public static class PagedSonySelectGridFragment extends SonySelectGridFragment {
        private static final String ARG_POSITION = "position";

        /**
         * The position goes in the arguments so it survives fragment restoration.
         */
        static PagedSonySelectGridFragment newInstance(int position) {
            PagedSonySelectGridFragment f = new PagedSonySelectGridFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_POSITION, position);
            f.setArguments(args);

            return f;
        }

        // Default constructor needed for FragmentManager restoration
        public PagedSonySelectGridFragment() {
            /* empty constructor */
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The parent fragment must be a SonySelectGridPagerFragment for this cast to hold.
            getPager().addChildFragment(this, getArguments().getInt(ARG_POSITION));
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Reads the same argument, so it removes the entry that was added.
            getPager().removeChildFragment(getArguments().getInt(ARG_POSITION));
        }

        private SonySelectGridPagerFragment getPager() {
            return (SonySelectGridPagerFragment) getParentFragment();
        }
    }

    /**
     * Suggestion list for the search view: filtering calls runQuery, which builds a cursor from
     * the list set by onResult, and a click submits the chosen text.
     */
    private class SearchSuggestionAdapter extends ResourceCursorAdapter implements FilterQueryProvider, SearchView.OnSuggestionListener {
        private Collection<String> mSuggestions;

        public SearchSuggestionAdapter(Context context) {
            // Starts with no cursor; rows come only from filtering.
            super(context, android.R.layout.simple_list_item_1, null, false);
            setFilterQueryProvider(this);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView t = (TextView) view.findViewById(android.R.id.text1);
            // Column 1 holds the suggestion text.
            t.setText(cursor.getString(1));
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            // Rows hold an id and the matching suggestion text
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "text"});
            if (mSuggestions != null) {
                // Ids count only matches. Example: suggestions "Dark", "Blue Sky", "dusk" with
                // constraint "D" give rows (1, Dark) and (2, dusk).
                long id = 1L;
                // Both the constraint and each suggestion are lowercased, so suggestions match by
                // substring regardless of case. An empty constraint matches every suggestion.
                String straw = String.valueOf(constraint).toLowerCase(Locale.getDefault());
                for (String s : mSuggestions) {
                    if (s.toLowerCase(Locale.getDefault()).contains(straw)) {
                        c.addRow(new Object[]{id++, s});
                    }
                }
            }
            return c;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            Cursor c = getCursor();
            // Submitting the clicked text filters the grids as a typed query would.
            if (mSearchView != null && c != null && c.moveToPosition(position)) {
                String text = c.getString(1);
                mSearchView.setQuery(text, true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning false leaves selection to the search view's default handling.
            return false;
        }

        void setSuggestions(Collection<String> suggestions) {
            mSuggestions = suggestions;
        }
    }
}
