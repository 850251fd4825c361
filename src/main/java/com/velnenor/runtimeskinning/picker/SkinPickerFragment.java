/*
 * Lists the installed skins in a RecyclerView, fed by a LoaderManager loader, with an optional
 * banner and market hint, and passes clicks to the hosting activity's Callbacks. onActivityCreated
 * builds the adapter and starts both the skin loader and the banner load. onLoadFinished builds a
 * fresh data model, checks the current skin, then picks which item is activated and where to
 * scroll. mActivated (a package name), mPosition (a pending scroll target, -1 for none) and
 * mPositioned (scroll already done) are shared between onResume, onLoadFinished and saved state. A
 * notification-blocking token is taken in onResume and released in onStop or onDetach.
 */
package com.velnenor.runtimeskinning.picker;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.install.PackageInstallService;
import com.velnenor.runtimeskinning.picker.items.Banner;
import com.velnenor.runtimeskinning.picker.items.Item;
import com.velnenor.runtimeskinning.picker.items.MarketHint;
import com.velnenor.runtimeskinning.picker.items.NameAndTypeComparator;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.sonyselect.MarketHelper;
import com.velnenor.runtimeskinning.picker.sonyselect.SonySelectBannerAdapter;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.DataModel;
import com.velnenor.runtimeskinning.picker.util.OnResultListener;
import com.velnenor.runtimeskinning.picker.util.RecyclerViewFragment;
import com.velnenor.runtimeskinning.picker.util.SimpleDialogFragment;
import com.velnenor.runtimeskinning.picker.util.SimpleRecylerAdapter;

/**
 * Shows the installed skins with information. The user may also choose "download more" to get
 * an option to download additional skins.
 * This fragment needs to be attached to an activity that implements the SkinPickerFragment.Callbacks
 * interface, for callbacks during the user interaction.
 */
public class SkinPickerFragment extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<SkinLoader.LoaderResult> {

    /**
     * Bundle key holding the package name of the activated skin across recreation.
     */
    private static final String STATE_ACTIVATED = "state_activated";

    /**
     * No-op host used before onAttach and after onDetach, so mCallbacks is never null. It reports
     * activation as unsupported and -1 for both initial positions, which makes onLoadFinished fall
     * back to the current skin.
     */
    private static final Callbacks DUMMY = new Callbacks() {
        @Override
        public void onActivateSkin(Skin skin) {
            // Dummy method
        }

        @Override
        public void onShowSkin(Skin skin) {
            // Dummy method
        }

        @Override
        public void onShowMarket() {
            // Dummy method
        }

        @Override
        public boolean isActivateSupported() {
            // Dummy method
            return false;
        }

        @Override
        public int getInitialPosition(SkinPickerFragment fragment, ItemAdapter adapter) {
            // Dummy method
            return -1;
        }

        @Override
        public int getInitialActivated(SkinPickerFragment fragment, ItemAdapter adapter) {
            // Dummy method
            return -1;
        }
    };

    /**
     * Callback interface that all activities hosting a {@link SkinPickerFragment}
     * must implement. This callback can be used to handle user input
     * from the fragment.
     */
    public interface Callbacks {

        /**
         * Called when a skin has been selected. The skin shall be activated.
         * @param skin The skin to be activated.
         */
        void onActivateSkin(Skin skin);

        /**
         * Called when user wants to see the details for a skin.
         * @param skin The skin to show.
         */
        void onShowSkin(Skin skin);

        /**
         * Called when the market is about to be shown.
         */
        void onShowMarket();

        /**
         * Check support for activation.
         * @return True if skins may be activated or disabled.
         */
        boolean isActivateSupported();

        /**
         * Called when info about which position to show is requested.
         * @param fragment The skin picker fragment.
         * @param adapter The adapter with the data items.
         * @return The initial adapter position to show.
         */
        int getInitialPosition(SkinPickerFragment fragment, ItemAdapter adapter);

        /**
         * Called when info about which position to mark as activated is requested.
         * @param fragment The skin picker fragment.
         * @param adapter The adapter with the data items.
         * @return The initial adapter position to mark as activated.
         */
        int getInitialActivated(SkinPickerFragment fragment, ItemAdapter adapter);
    }

    /**
     * Replaced by the activity in onAttach and reset to DUMMY in onDetach.
     */
    private Callbacks mCallbacks = DUMMY;

    private SkinManager mSkinManager;

    private ItemAdapter mAdapter;

    /**
     * Pending scroll target, or -1 for none; positionList consumes it and resets it to -1.
     */
    private int mPosition = -1;

    /**
     * Once true, positionList never scrolls again; it is also set when restoring from saved state,
     * so a recreated fragment does not scroll to mPosition.
     */
    private boolean mPositioned;

    /**
     * Stays null until the banner adapter reports success; it is reapplied to every new data model
     * in onLoadFinished, so a banner loaded earlier survives reloads.
     */
    private Banner mBanner;

    private SonySelectBannerAdapter mBannerAdapter;

    /**
     * Package name of the skin to follow, taken from saved state or from the launching intent's
     * data.
     */
    private String mActivated;

    /**
     * Token returned by startBlockingNotifications; null while notifications are not blocked.
     */
    private Object mNotificationBlockToken;

    /**
     * Constructor.
     */
    public SkinPickerFragment() {
        // Layout to inflate and the id of the RecyclerView inside it.
        super(R.layout.skin_picker_fragment, R.id.recyclerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without Callbacks is rejected at once rather than failing later on a cast.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement "
                    + Callbacks.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = DUMMY;
        // Runs after mCallbacks is reset; it clears mPosition, or keeps the first visible row if
        // the fragment is still visible.
        updatePosition();
        // Releases the token in case onStop did not already release and null it.
        PackageInstallService.stopBlockingNotifications(mNotificationBlockToken);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentContainerId(R.id.contentContainer);
        setProgressContainer(R.id.progressContainer);

        final Activity activity = getActivity();
        mAdapter = new ItemAdapter(new ItemAdapter.ItemListener() {
            @Override
            public void onSkinClicked(DataModel<Item> dataModel, int position, Skin skin) {
                // The row is marked activated before the host is told, so the adapter state
                // already matches when the host reacts.
                mAdapter.setItemActivated(position, true);

                if (mCallbacks.isActivateSupported()) {
                    mCallbacks.onActivateSkin(skin);
                }
                mCallbacks.onShowSkin(skin);
            }

            @Override
            public void onHintClicked(DataModel<Item> dataModel, int position, MarketHint hint) {
                mCallbacks.onShowMarket();
            }

            @Override
            public void onFloatingActionButtonClicked(DataModel<Item> dataModel, int position,
                                                      Item item) {
                // A row's floating button only opens the market for banner items; other item types
                // ignore it.
                if (item.getType() == Item.ItemType.BANNER) {
                    mCallbacks.onShowMarket();
                }
            }
        });
        // Activation follows host support, while checking is always single-choice and is used to
        // mark the current skin.
        mAdapter.setActivatedItemsMode(mCallbacks.isActivateSupported()
                ? SimpleRecylerAdapter.Mode.One : SimpleRecylerAdapter.Mode.None);
        mAdapter.setCheckedItemsMode(SimpleRecylerAdapter.Mode.One);
        mBannerAdapter = new SonySelectBannerAdapter(activity);

        setAdapter(mAdapter);
        // Must be set before initLoader, because onCreateLoader passes mSkinManager to SkinLoader.
        setSkinManager(new SkinManager(activity));
        setEmptyText(getActivity().getText(R.string.skin_picker_fragment_empty));
        setHasOptionsMenu(true);
        // The list stays hidden until the first load finishes in onLoadFinished.
        setRecyclerShown(false);

        getRecycler().setItemAnimator(new DefaultItemAnimator());

        // On recreation the activated package is restored and mPositioned is set, so the list
        // keeps its restored place instead of scrolling.
        if (savedInstanceState != null) {
            mActivated = savedInstanceState.getString(STATE_ACTIVATED);
            mPositioned = true;
        }

        LoaderManager lm = getLoaderManager();
        // A single loader with id 0; results come back to this fragment.
        lm.initLoader(0, null, this);

        // The banner loads asynchronously and may finish before or after the skins. If a data
        // model already exists, the banner is inserted and the list refreshed when setBanner
        // returns anything but -1; otherwise the next onLoadFinished applies mBanner.
        mBannerAdapter.startLoading(new OnResultListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    mBanner = new Banner(mBannerAdapter);
                    DataModel<?> dm = mAdapter.getDataModel();
                    if (dm instanceof ItemDataModel
                            && ((ItemDataModel) dm).setBanner(mBanner) != -1) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Failure clears any earlier banner, so later models are built without one.
                    mBanner = null;
                }
            }
        });
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setDefaultListLayout();

        // The button is optional in the layout and is shown only when the market is supported and
        // supports the ALL selection.
        View fab = view.findViewById(R.id.fab_get_more_themes);
        if (fab != null) {
            Activity activity = getActivity();
            Market market = MarketHelper.getMarket(activity);
            boolean visible = market.isSupported(activity)
                    && market.isSelectionSupported(activity, Market.ThemeSelection.ALL);
            fab.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallbacks.onShowMarket();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();

        Intent intent = activity.getIntent();
        setActivityTitle();
        if (intent != null && intent.getData() != null) {
            // The scheme-specific part of a URI such as package:com.example.skin is
            // com.example.skin. That name becomes the followed skin, and the list is activated and
            // scrolled to it.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName != null) {
                mActivated = packageName;
                mPosition = mAdapter.getSkinPosition(packageName);
                activateList();
                positionList();
            }
        }

        // The token is taken only once per start; onStop releases and nulls it, so the next resume
        // takes a new one.
        if (mNotificationBlockToken == null) {
            mNotificationBlockToken = PackageInstallService.startBlockingNotifications(activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PackageInstallService.stopBlockingNotifications(mNotificationBlockToken);
        mNotificationBlockToken = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a Skin row is saved; if the activated row is a banner or hint, or nothing is
        // activated, no key is written.
        int itemPosition = mAdapter.getActivatedItemPosition();
        if (itemPosition != RecyclerView.NO_POSITION) {
            Item item = mAdapter.getDataModel().getItem(itemPosition);
            if (item instanceof Skin) {
                outState.putString(STATE_ACTIVATED,
                        ((Skin) item).getPackageInfo().packageName);
            }
        }
    }

    @Override
    public Loader<SkinLoader.LoaderResult> onCreateLoader(int id, Bundle args) {
        return new SkinLoader(getActivity(), mSkinManager);
    }

    @Override
    public void onLoadFinished(Loader<SkinLoader.LoaderResult> loader,
                               SkinLoader.LoaderResult data) {
        Activity activity = getActivity();
        // A result that arrives while detached is ignored, and the list keeps its old model.
        if (activity != null) {
            // A new model on each load, carrying the market support flag, a name-and-type sort
            // order and the loaded skins; the banner, if any, is put back in.
            ItemDataModel dm = new ItemDataModel(activity,
                    MarketHelper.getMarket(activity).isSupported(activity),
                    new NameAndTypeComparator(activity), data.skins);
            dm.setBanner(mBanner);
            mAdapter.setDataModel(dm);

            // Marks the current skin as checked; with no current skin, getItemPosition yields
            // NO_POSITION.
            mAdapter.setItemChecked(
                    getItemPosition(getSkinManager().getCurrentSkin()),
                    true);

            // Try to follow an activated skin
            int activatedItemPosition = RecyclerView.NO_POSITION;
            // Scroll target priority: the changed or installed skin, then mActivated, then the
            // host's choice, then the current skin.
            if (data.changedSkin != null) {
                // Try to display the skin that changed or was installed
                mPosition = getItemPosition(data.changedSkin);
            } else if (mActivated != null) {
                activatedItemPosition = mAdapter.getSkinPosition(mActivated);
                mPosition = activatedItemPosition;
            }

            // Mark an item as activated
            if (mCallbacks.isActivateSupported()
                    && mAdapter.getActivatedItemPosition() == RecyclerView.NO_POSITION) {
                if (activatedItemPosition != RecyclerView.NO_POSITION) {
                    mAdapter.setItemActivated(activatedItemPosition, true);
                } else {
                    int position = mCallbacks.getInitialActivated(this, mAdapter);
                    mAdapter.setItemActivated(position, true);
                }
            }

            // For example, with no changed skin and no mActivated, the host returns -1 and the
            // current skin is at row 3, so mPosition becomes 3.
            if (mPosition == -1) {
                // No position yet, let the callback decide or use the current skin
                mPosition = mCallbacks.getInitialPosition(this, mAdapter);
                if (mPosition == -1) {
                    mPosition = getItemPosition(mSkinManager.getCurrentSkin());
                }
            }
            // If still nothing is activated, the scroll target is activated too; in the example
            // above, row 3.
            if (mAdapter.getActivatedItemPosition() == -1) {
                mAdapter.setItemActivated(mPosition, true);
            }

            // Update list
            activateList();
            positionList();
            // Animated only when resumed; otherwise the list appears at once.
            if (isResumed()) {
                setRecyclerShown(true);
            } else {
                setRecyclerShownNoAnimation(true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SkinLoader.LoaderResult> loader) {
        // Clears the model so the adapter keeps no items from the reset loader.
        mAdapter.setDataModel(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.skin_picker_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Activity activity = getActivity();
        Market market = MarketHelper.getMarket(activity);
        // With no market the add item is removed; when featured selection is supported it is kept
        // but moved to the overflow menu.
        if (!market.isSupported(activity)) {
            menu.removeItem(R.id.action_add_themes);
        } else if (market.isSelectionSupported(activity, Market.ThemeSelection.FEATURED)) {
            // Keep the options item out of the action bar
            MenuItem item = menu.findItem(R.id.action_add_themes);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both known items count as handled; anything else goes to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_themes:
                mCallbacks.onShowMarket();
                break;
            case R.id.action_show_license:
                onShowLegalDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        // Narrows the superclass result to LinearLayoutManager for callers.
        return (LinearLayoutManager) super.getLayoutManager();
    }

    /* package */void setSkinManager(SkinManager skinManager) {
        this.mSkinManager = skinManager;
    }

    /* package */SkinManager getSkinManager() {
        return mSkinManager;
    }

    private void setActivityTitle() {
        getActivity().setTitle(R.string.skin_picker_app_name);
    }

    private void activateList() {
        // Acts only when activation is supported and a Skin row is activated. The host call is
        // posted to the RecyclerView's queue, so it runs after the current onResume or
        // onLoadFinished returns rather than inside it.
        if (mCallbacks.isActivateSupported()) {
            int position = mAdapter.getActivatedItemPosition();
            if (position != RecyclerView.NO_POSITION) {
                DataModel<Item> model = mAdapter.getDataModel();
                if (model != null) {
                    final Item item = model.getItem(position);
                    if (item instanceof Skin) {
                        getRecycler().post(new Runnable() {
                            @Override
                            public void run() {
                                mCallbacks.onActivateSkin((Skin) item);
                            }
                        });
                    }
                }
            }
        }
    }

    private void positionList() {
        // Scrolls once, then clears the target and sets mPositioned, so later loads do not move
        // the list.
        if (!mPositioned && mPosition != -1) {
            getRecycler().scrollToPosition(mPosition);
            mPosition = -1;
            mPositioned = true;
        }
    }

    /**
     * Keeps the first visible row as the scroll target when visible, otherwise -1.
     */
    private void updatePosition() {
        mPosition = -1;
        if (isVisible()) {
            RecyclerView.LayoutManager lm = getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                mPosition = llm.findFirstVisibleItemPosition();
            }
        }
    }

    /**
     * Maps an item to its adapter position. A null item, no model or a negative position all give
     * NO_POSITION (-1).
     */
    private int getItemPosition(Item requestItem) {
        if (requestItem != null) {
            DataModel<Item> dm = mAdapter.getDataModel();
            if (dm != null) {
                int position = dm.getPosition(requestItem);
                if (position > RecyclerView.NO_POSITION) {
                    return position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private void onShowLegalDialog() {
        // The license dialog is shown only when a fragment manager is returned; otherwise the menu
        // choice does nothing.
        FragmentManager fm = getChildFragmentManagerNoStateLoss();
        if (fm != null) {
            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_license_title)
                    .setContentView(R.layout.license)
                    .setPositiveButton(android.R.string.ok)
                    .create()
                    .show(fm, "dialog");
        }
    }
}
