/*
 * Shows one installed skin's details and lets the user choose which of its wallpaper and sound
 * parts to apply, then applies or uninstalls the skin. onActivityCreated resolves the skin from
 * the intent's data URI. It first restores the chosen wallpaper type and sound set from saved
 * state, and only then fills the header, screenshot, wallpaper and sound rows. Each choice and
 * confirmation is a dialog tagged with a request code, and onActivityResult switches on that code
 * to update mWallpaperType or mSoundTypes, or to apply or delete the skin. Dialogs are only shown
 * between onResume and onSaveInstanceState, which mStateNotSaved tracks, and the host activity
 * must implement Callbacks.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateInterpolator;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.fab.FloatingActionButton;
import com.velnenor.parallax.ParallaxTouchDelegate;
import com.velnenor.runtimeskinning.common.analytics.Analytics;
import com.velnenor.runtimeskinning.common.analytics.SkinChangeTrigger;
import com.velnenor.runtimeskinning.common.util.BitmapCache;
import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinManager;
import com.velnenor.runtimeskinning.picker.SkinManager.SoundType;
import com.velnenor.runtimeskinning.picker.SkinManager.WallpaperType;
import com.velnenor.runtimeskinning.picker.SkinMetaInfo;
import com.velnenor.runtimeskinning.picker.install.SkinUninstallService;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.sonyselect.MarketHelper;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.SimpleDialogFragment;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A fragment for displaying preview and options for a skin.
 */

public class SkinPreviewFragment extends Fragment {

    /**
     * Callbacks for interaction with this fragment.
     */
    public interface Callbacks {
        /**
         * Callback for when a skin is previewed in this fragment. If <code>skin</code> is
         * <code>null</code> no skin is being displayed.
         */
        void onSkinPreview(Skin skin);

        /**
         * Callback for when a skin has been applied. This is called after the skin has been set.
         */
        void onSkinApplied(Skin skin);

        /**
         * Callback for when the components of a skin should be shown.
         */
        void onShowSkinComponents(Skin skin);

        /**
         * Callback for when the market link of a skin should be shown.
         */
        void onShowMarketLink(Skin skin, Uri marketUri);

        /**
         * Callback for whether the client wants Skin Picker to support skin uninstall.
         */
        boolean isDeleteSupported();
    }

    /**
     * Argument key for the Intent whose data URI names the skin; getIntent falls back to the
     * activity's own intent when this argument is absent.
     */
    private static final String KEY_INTENT = "intent";

    /**
     * Saved-state key for mWallpaperType stored as an ordinal, with -1 written when no type is
     * chosen.
     */
    private static final String KEY_WALLPAPER = "wallpaper";
    /**
     * Extra key carrying the wallpaper type names in dialog order, so onWallpaperChoice can map a
     * selected position back to a type.
     */
    private static final String KEY_WALLPAPER_TYPES = "wallpaper_types";
    /**
     * Saved-state key for the ordinals of mSoundTypes, written in EnumSet iteration order.
     */
    private static final String KEY_SOUNDS = "sounds";
    /**
     * Extra key carrying sound type ordinals in dialog order; onSoundChoice matches them by
     * position against the checked flags.
     */
    private static final String KEY_SOUND_TYPES = "sound_types";
    /**
     * Preference recording whether the last applied skin kept the existing wallpaper, so the next
     * preview starts with no wallpaper type instead of the resource default.
     */
    private static final String KEY_KEEP_WALLPAPER = "keep_wallpaper";

    private static final String PREFERENCES_FILE = "preview.prefs";

    /**
     * Each SOUNDTYPE_RES array holds the control title at this index, the description at the next,
     * and dialog option strings from IDX_FIRST_OPTION on. Single-type entries have only the first
     * two, so onSoundConfirm shows no dialog for them.
     */
    private static final int IDX_CONTROL_TITLE = 0;
    private static final int IDX_CONTROL_DESCRIPTION = 1;
    private static final int IDX_FIRST_OPTION = 2;

    /**
     * No-op callbacks used while the fragment is not attached, so calls on mCallbacks need no null
     * check; its false isDeleteSupported also removes the delete menu item.
     */
    private static final Callbacks DUMMY = new Callbacks() {
        @Override
        public void onSkinPreview(Skin skin) {
        }

        @Override
        public void onSkinApplied(Skin skin) {
        }

        @Override
        public void onShowSkinComponents(Skin skin) {
        }

        @Override
        public void onShowMarketLink(Skin skin, Uri marketUri) {
        }

        @Override
        public boolean isDeleteSupported() {
            return false;
        }
    };

    /**
     * Maps each combination of sound types a skin may offer to its string resources. Lookups use
     * Set equality, so any Set holding the same types, such as the one from getSoundTypes, finds
     * the entry. A combination without an entry yields null, which addSkinSounds treats as having
     * no sounds.
     */
    private final static Map<EnumSet<SoundType>, int[]> SOUNDTYPE_RES =
            new HashMap<EnumSet<SoundType>, int[]>();

    static {
        // Entry for the empty set, used by setCurrentSoundTypes when every sound is deselected or
        // the checkbox is cleared.
        SOUNDTYPE_RES.put(EnumSet.noneOf(SoundType.class), new int[] {
                R.string.skin_picker_preview_sound_control,
                R.string.skin_picker_preview_sound_none_control_description
        });

        SOUNDTYPE_RES.put(EnumSet.of(SoundType.ALARM), new int[] {
                R.string.skin_picker_preview_sound_alarm_control,
                R.string.skin_picker_preview_sound_alarm_control_description
        });

        SOUNDTYPE_RES.put(EnumSet.of(SoundType.NOTIFICATION), new int[] {
                R.string.skin_picker_preview_sound_notification_control,
                R.string.skin_picker_preview_sound_notification_control_description
        });

        SOUNDTYPE_RES.put(EnumSet.of(SoundType.RINGTONE), new int[] {
                R.string.skin_picker_preview_sound_ringtone_control,
                R.string.skin_picker_preview_sound_ringtone_control_description
        });

        // Multi-type entries add one option string per type. onSoundConfirm maps these option ids
        // back to SoundType values through its switch, so each option id must be one of the three
        // it handles.
        SOUNDTYPE_RES.put(EnumSet.of(SoundType.ALARM, SoundType.NOTIFICATION), new int[] {
                R.string.skin_picker_preview_sound_control,
                R.string.skin_picker_preview_sound_alarm_notification_control_description,
                R.string.skin_picker_dialog_sound_option_alarm,
                R.string.skin_picker_dialog_sound_option_notification
        });

        SOUNDTYPE_RES.put(EnumSet.of(SoundType.ALARM, SoundType.RINGTONE), new int[] {
                R.string.skin_picker_preview_sound_control,
                R.string.skin_picker_preview_sound_alarm_ringtone_control_description,
                R.string.skin_picker_dialog_sound_option_alarm,
                R.string.skin_picker_dialog_sound_option_ringtone
        });

        SOUNDTYPE_RES.put(EnumSet.of(SoundType.NOTIFICATION, SoundType.RINGTONE), new int[] {
                R.string.skin_picker_preview_sound_control,
                R.string.skin_picker_preview_sound_notification_ringtone_control_description,
                R.string.skin_picker_dialog_sound_option_notification,
                R.string.skin_picker_dialog_sound_option_ringtone
        });

        SOUNDTYPE_RES.put(
                EnumSet.of(SoundType.ALARM, SoundType.NOTIFICATION, SoundType.RINGTONE),
                new int[] {
                        R.string.skin_picker_preview_sound_control,
                        R.string.skin_picker_preview_sound_all_control_description,
                        R.string.skin_picker_dialog_sound_option_alarm,
                        R.string.skin_picker_dialog_sound_option_notification,
                        R.string.skin_picker_dialog_sound_option_ringtone
                });
    }

    /**
     * True from onResume until onSaveInstanceState. While it is false the NoStateLoss getters
     * return null, so no dialog transaction is committed after state has been saved.
     */
    private boolean mStateNotSaved;

    private Skin mSkin;
    /**
     * Wallpaper part to apply. Null means no wallpaper part, which onApplySkinChoice records as
     * keeping the current wallpaper.
     */
    private SkinManager.WallpaperType mWallpaperType;
    /**
     * Sound parts to apply. The set is changed in place and never reassigned, so
     * setCurrentSoundTypes can be handed this same set to refresh the row text.
     */
    private final EnumSet<SoundType> mSoundTypes = EnumSet.noneOf(SoundType.class);

    private SkinMetaInfo mSkinMetaInfo;
    private SkinManager mSkinManager;
    /**
     * Host activity while attached, DUMMY otherwise.
     */
    private Callbacks mCallbacks = DUMMY;

    private View mHeader;
    private View mHeaderForeground;

    private RecyclerView mScreenshotRecyclerView;
    private ScreenshotAdapter mScreenshotAdapter;

    private View mScreenshotContainer;

    private ViewGroup mWallpaperContainer;
    /**
     * Row holders exist only when the skin offers wallpapers or sounds; while they are null the
     * setters update the fields but skip the text.
     */
    private SkinPreviewItem mWallpaperControl;

    private ViewGroup mSoundContainer;
    private SkinPreviewItem mSoundControl;

    private View mApplyButton;
    private View mMarketButton;
    private FloatingActionButton mApplyFab;

    /**
     * Creates a new instance of {@link SkinPreviewFragment}.
     */
    public static SkinPreviewFragment newInstance(Intent intent) {
        SkinPreviewFragment fragment = new SkinPreviewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_INTENT, intent);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Creates a new instance of {@link SkinPreviewFragment}. The URI must be a package URI.
     */
    public static SkinPreviewFragment newInstance(Uri package_uri) {
        // Only package URIs are accepted; the URI becomes the intent data that onActivityCreated
        // passes to SkinManager.getSkin.
        if (!UriUtil.isPackageUri(package_uri))
            throw new IllegalArgumentException();

        Intent intent = new Intent();
        intent.setData(package_uri);

        return newInstance(intent);
    }

    public SkinPreviewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so a host without Callbacks is caught before any callback is
        // needed.
        if (activity instanceof Callbacks)
            mCallbacks = (Callbacks)activity;
        else
            throw new IllegalArgumentException(
                    "Activity must implement " + Callbacks.class.getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Back to the no-op callbacks, so results or menu actions after detach reach no activity.
        mCallbacks = DUMMY;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.skin_preview_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeader = view.findViewById(R.id.preview_fragment_splash);
        mHeaderForeground = view.findViewById(R.id.preview_fragment_splash_foreground);

        mScreenshotContainer = view.findViewById(R.id.preview_fragment_preview_container);

        mScreenshotRecyclerView = (RecyclerView)view.findViewById(R.id.preview_fragment_preview_recycler);
        // Screenshots scroll in a single horizontal row.
        mScreenshotRecyclerView.setLayoutManager(new LinearLayoutManager(
                mScreenshotRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        mWallpaperContainer = (ViewGroup)view.findViewById(R.id.preview_fragment_wallpaper_container);
        mSoundContainer = (ViewGroup)view.findViewById(R.id.preview_fragment_sound_container);

        mApplyButton = view.findViewById(android.R.id.button1);
        // Some layouts have no plain apply button; a resource flag can also hide it when present.
        if (null != mApplyButton) {
            if (getResources().getBoolean(R.bool.skin_preview_show_apply_button)) {
                mApplyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onApplySkinConfirm();
                    }
                });
            } else {
                mApplyButton.setVisibility(View.GONE);
            }
        }

        mMarketButton = view.findViewById(R.id.preview_fragment_btn_buy);

        // The FAB may also be missing from the layout, so every use of it is null-checked.
        mApplyFab = (FloatingActionButton) view.findViewById(R.id.preview_fragment_fab_apply_theme);

        if (null != mApplyFab) {
            mApplyFab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Show the FAB as checked while the apply confirmation is pending.
                    ((Checkable) view).setChecked(true);

                    onApplySkinConfirm();
                }
            });
        }

        ViewTreeObserver vto = view.getViewTreeObserver();

        // The listener removes itself on its first call, so onGlobalLayoutComplete runs once,
        // after sizes and positions are known. getView is checked again because the view may
        // already be gone by then.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View view = getView();
                        if (view != null) {
                            ViewTreeObserver vto = view.getViewTreeObserver();
                            vto.removeOnGlobalLayoutListener(this);

                            onGlobalLayoutComplete();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Every view reference is dropped so the destroyed hierarchy is not kept alive;
        // onViewCreated and onActivityCreated set them again for a new view.
        mHeader = null;
        mHeaderForeground = null;

        mScreenshotRecyclerView = null;
        // The adapter is destroyed before its reference is dropped.
        if (mScreenshotAdapter != null)
            mScreenshotAdapter.destroy();
        mScreenshotAdapter = null;

        mScreenshotContainer = null;

        mWallpaperContainer = null;
        mWallpaperControl = null;

        mSoundContainer = null;
        mSoundControl = null;

        mApplyButton = null;
        mMarketButton = null;

        mSkinMetaInfo = null;

        // Free cached bitmaps
        BitmapCache.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Intent intent = getIntent();
        final Activity activity = getActivity();

        SkinManager.WallpaperType wallpaperType;
        // If the last applied skin kept the wallpaper, the preview starts with no wallpaper type;
        // otherwise it uses the default from resources.
        if (isKeepingWallpaper()) {
            wallpaperType = null;
        } else {
            wallpaperType = getDefaultWallpaper();
        }

        // All sound types start selected; addSkinSounds later trims them to the ones the skin
        // offers.
        EnumSet<SoundType> soundTypes =
                EnumSet.allOf(SoundType.class);

        if (savedInstanceState != null) {
            // Integer.MIN_VALUE is only the missing-key default here; onSaveInstanceState itself
            // writes -1 for a null type.
            int wallpaperIndex = savedInstanceState.getInt(KEY_WALLPAPER, Integer.MIN_VALUE);
            if (wallpaperIndex != Integer.MIN_VALUE)
                wallpaperType = SkinManager.WallpaperType.valueOf(wallpaperIndex);

            int[] soundIndices = savedInstanceState.getIntArray(KEY_SOUNDS);
            if (soundIndices != null) {
                // Saved sounds replace the default set entirely, so an empty saved array means no
                // sounds selected.
                soundTypes.clear();
                for (int soundIndex : soundIndices)
                    soundTypes.add(SoundType.valueOf(soundIndex));
            }
        }

        // The rows do not exist yet, so these calls only set the fields. addSkinWallpapers and
        // addSkinSounds then reconcile the fields with what the skin actually offers, which is why
        // they run afterwards.
        setCurrentWallpaperType(wallpaperType);
        setCurrentSoundTypes(soundTypes);

        setHasOptionsMenu(true);

        mSkinManager = new SkinManager(activity);

        // A URI that resolves to no skin leaves the rows unfilled and mSkin null, which hides the
        // delete item and makes onApplySkinConfirm do nothing.
        mSkin = mSkinManager.getSkin(intent.getData());
        if (mSkin != null) {
            // These calls find views through getView, which exists here because onActivityCreated
            // runs after onViewCreated.
            addSkinInfo(mSkin);
            addSkinWallpapers(mSkin);
            addSkinSounds(mSkin);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is now saved, so dialogs stay suppressed until onResume sets this flag again.
        mStateNotSaved = false;

        // Only ordinals are stored, so restoring depends on the enum declaration order; for
        // example, {ALARM, RINGTONE} is saved as those two ordinals in declaration order.
        outState.putInt(KEY_WALLPAPER,
                mWallpaperType == null ? -1 : mWallpaperType.ordinal());

        int[] soundIndices = new int[mSoundTypes.size()];

        int i = 0;
        for (SoundType soundType : mSoundTypes) {
            soundIndices[i++] = soundType.ordinal();
        }

        outState.putIntArray(KEY_SOUNDS, soundIndices);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.skin_preview_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The delete item stays only if the host supports delete, a skin is shown and that skin is
        // deletable.
        if (!mCallbacks.isDeleteSupported() || mSkin == null || !mSkin.isDeletable())
            menu.removeItem(R.id.action_delete_theme);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_apply_theme:
            onApplySkinConfirm();
            break;

        case R.id.action_delete_theme:
            onDeleteSkinConfirm();
            break;

        case R.id.action_show_theme_components:
            mCallbacks.onShowSkinComponents(mSkin);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        // Returning true marks the three handled items as consumed.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mStateNotSaved = true;

        // Reports the shown skin, possibly null, on every resume so the host matches what is
        // displayed.
        mCallbacks.onSkinPreview(mSkin);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Only positive results act, and the request code tells which dialog answered.
        if (result == Activity.RESULT_OK) {
            switch (requestCode) {
            case R.id.skin_picker_request_code_apply_theme:
                onApplySkinChoice();
                break;

            case R.id.skin_picker_request_code_delete_theme:
                onDeleteSkin();
                break;

            case R.id.skin_picker_request_code_sound:
                onSoundChoice(data);
                break;

            case R.id.skin_picker_request_code_wallpaper:
                onWallpaperChoice(data);
                break;

            default:
                // Nothing to do
                break;
            }
        }

        // Runs for every delivered result, whatever its code, so the FAB's checked state, set
        // early on click, is put back in line with the active skin.
        updateApplyButton();
    }

    private void onGlobalLayoutComplete() {
        // This must be called after the global layout is complete so that the
        // hit rect of the FAB is valid.

        View root = getView();

        if (null != root && null != mApplyFab) {
            // The FAB's parent is handed to the delegate along with its hit rect, since getHitRect
            // reports the rect in the parent's coordinates.
            View parent = (View) mApplyFab.getParent();

            // Get the hit rect of the FAB
            Rect hitRect = new Rect();
            mApplyFab.getHitRect(hitRect);

            // And set a ParallaxTouchDelegate for the FAB on the parallax container.
            View parallaxContainer = root.findViewById(R.id.preview_parallax_container);
            // The parallax container forwards touches inside the FAB's rect to the FAB through
            // this delegate.
            parallaxContainer.setTouchDelegate(new ParallaxTouchDelegate(hitRect, mApplyFab, parent));

            updateApplyButton();

            // Header loading waits for layout because the loader is sized from the header's
            // measured width and height.
            loadHeader();
        }
    }

    private FragmentManager getFragmentManagerNoStateLoss() {
        // Returns null after onSaveInstanceState. Callers then skip showing a dialog instead of
        // committing a transaction that the saved state would lose.
        return mStateNotSaved ? getFragmentManager() : null;
    }

    private FragmentManager getChildFragmentManagerNoStateLoss() {
        return mStateNotSaved ? getChildFragmentManager() : null;
    }

    void setSkinManager(SkinManager manager) {
        // Null is rejected because nearly every handler here calls mSkinManager directly.
        if (manager == null)
            throw new IllegalArgumentException();

        mSkinManager = manager;
    }

    private void loadHeader() {
        if (mHeader != null) {

            // Packs both measured dimensions into one loader id; for example, width 2 and height 3
            // give (2 << 24) | 3 = 33554435.
            int key = (mHeader.getMeasuredWidth() << 24) | mHeader.getMeasuredHeight();
            // initLoader reuses a loader that already has this id and delivers its last result, so
            // a repeat at the same id does not start another load.
            getLoaderManager().initLoader(key, null, new LoaderManager.LoaderCallbacks<Drawable>() {
                @Override
                public Loader<Drawable> onCreateLoader(int id, Bundle args) {
                    // The loader renders the header for the skin at exactly the measured size.
                    return new SkinPreviewHeaderLoader(getActivity(), mSkin,
                            mHeader.getMeasuredWidth(),
                            mHeader.getMeasuredHeight());
                }

                @Override
                public void onLoadFinished(Loader<Drawable> loader, Drawable drawable) {
                    final Activity activity = getActivity();

                    // Skipped when nothing was loaded or the fragment is no longer attached to an
                    // activity.
                    if (drawable != null && activity != null) {

                        // Cross-fades from the current background to the loaded drawable over the
                        // platform's short animation time.
                        TransitionDrawable transition = new TransitionDrawable(
                                new Drawable[] {
                                        mHeader.getBackground(),
                                        drawable
                                });
                        mHeader.setBackground(transition);
                        transition.startTransition(
                                activity.getResources().getInteger(android.R.integer.config_shortAnimTime));

                        if (mHeaderForeground != null) {
                            // The foreground shrinks to 80% and fades out over the long animation
                            // time, with an anticipate curve that first pulls back before moving.
                            mHeaderForeground.animate()
                                             .scaleX(0.8f)
                                             .scaleY(0.8f)
                                             .setInterpolator(new AnticipateInterpolator(2f))
                                             .alpha(0.0f)
                                             .setDuration(
                                                     activity.getResources().getInteger(android.R.integer.config_longAnimTime))
                                             .start();
                        }

                    }
                }

                @Override
                public void onLoaderReset(Loader<Drawable> loader) {
                    // Nothing to do
                }
            });

        }
    }

    private void addSkinInfo(Skin skin) {
        if (skin == null)
            throw new IllegalArgumentException();

        final Activity activity = getActivity();

        View root = getView();
        if (root != null) {
            TextView title = (TextView)root.findViewById(R.id.preview_fragment_skin_title);
            TextView version = (TextView)root.findViewById(R.id.preview_fragment_skin_version);

            title.setText(skin.getName(getActivity()));
            version.setText(
                    getString(
                            R.string.skin_picker_preview_version_name,
                            skin.getPackageInfo().versionName
                    ));
        }

        // Both start hidden and are shown only when the meta info supplies them below, so a
        // missing package or missing meta info leaves them hidden.
        mMarketButton.setVisibility(View.GONE);
        mScreenshotContainer.setVisibility(View.GONE);

        try {
            mSkinMetaInfo = SkinMetaInfo.getSkinMetaInfo(activity, skin.getPackageInfo());
            if (mSkinMetaInfo != null) {
                int recyclerHeight = getResources().getDimensionPixelSize(
                        R.dimen.picker_preview_preview_recycler_height);
                // The adapter gets the recycler's fixed height so screenshots are scaled to the
                // row.
                mScreenshotAdapter = new ScreenshotAdapter(activity, mSkinMetaInfo, recyclerHeight);

                if (!mScreenshotAdapter.isEmpty()) {
                    mScreenshotAdapter.setOnScreenshotClickedListener(
                            new ScreenshotAdapter.OnScreenshotClickedListener() {
                                @Override
                                public void onScreenshotClicked(Resources resources, int id) {
                                    // Null once state is saved, so a click at that point opens
                                    // nothing.
                                    FragmentManager fm = getChildFragmentManagerNoStateLoss();
                                    if (fm != null) {
                                        DialogFragment fragment =
                                                (DialogFragment) fm.findFragmentByTag("dialog");

                                        // Any dialog already under the shared "dialog" tag is
                                        // dismissed first, so only one is on screen.
                                        if (fragment != null)
                                            fragment.dismiss();

                                        SkinPreviewDialogFragment.newInstance(
                                                mSkin.getPackageInfo().packageName, id)
                                                .show(fm, "dialog");
                                    }
                                }
                            });

                    mScreenshotRecyclerView.setAdapter(mScreenshotAdapter);
                    mScreenshotContainer.setVisibility(View.VISIBLE);
                }

                final Uri marketUri = mSkinMetaInfo.getMarketUri();
                if (marketUri != null) {
                    Market market = MarketHelper.getMarket(activity);
                    // The market button appears only when the device's market accepts this URI;
                    // the click hands the URI to the host.
                    if (market.isValidMarketUri(activity, marketUri)) {
                        mMarketButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mCallbacks.onShowMarketLink(skin, marketUri);
                            }
                        });
                        mMarketButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged, and the market and screenshot views stay hidden.
            Log.w("skin-core/skin-selector", "Could not load skin meta-information", e);
        }

    }

    private void addSkinWallpapers(Skin skin) {
        if (skin == null)
            throw new IllegalArgumentException();

        Set<WallpaperType> wallpaperTypes = mSkinManager.getWallpaperTypes(skin);

        // With no wallpaper parts the row is hidden and the choice cleared, so no wallpaper is
        // applied.
        if (wallpaperTypes.isEmpty()) {
            mWallpaperContainer.setVisibility(View.GONE);
            setCurrentWallpaperType(null);
        } else {
            WallpaperType currentWallpaperType = mWallpaperType;

            // A restored or default type the skin lacks falls back to LIVE, then to STATIC, while
            // a null choice stays null. For example, a saved LIVE with a skin offering only STATIC
            // becomes STATIC.
            if (currentWallpaperType != null &&
                    !wallpaperTypes.contains(currentWallpaperType)) {
                if (wallpaperTypes.contains(WallpaperType.LIVE))
                    currentWallpaperType = WallpaperType.LIVE;
                else if (wallpaperTypes.contains(WallpaperType.STATIC))
                    currentWallpaperType = WallpaperType.STATIC;
            }

            // Only let the user change the wallpaper type if there are multiple options,
            // or if neither the skin's live wallpaper nor a live wallpaper skinned by the
            // current skin is set.
            ComponentName skinnedLiveWallpaper =
                    mSkinManager.getLiveWallpaperComponentName(skin);
            ComponentName currentLiveWallpaper =
                    getCurrentLiveWallpaperComponentName();
            boolean isLiveWallpaperSet =
                    isLiveWallpaperSet(skinnedLiveWallpaper);

            boolean isCurrentLiveWallpaperSkinned = false;

            Skin currentSkin = mSkinManager.getCurrentSkin();
            if (currentLiveWallpaper != null && currentSkin != null) {
                if (mSkinManager.isSkinned(
                        currentSkin, currentLiveWallpaper.getPackageName()))
                    isCurrentLiveWallpaperSkinned = true;
            }

            // The row is editable with several types, or with one type when neither live wallpaper
            // is active. For example, a skin offering only LIVE whose own live wallpaper is
            // running gives size 1 with isLiveWallpaperSet true, so the row is disabled and gets
            // no click listener.
            boolean enabledWallpaperSetting =
                    wallpaperTypes.size() != 1 ||
                    (!isLiveWallpaperSet && !isCurrentLiveWallpaperSkinned);

            mWallpaperControl = getPreviewItem(null, R.layout.preview_component_item, mWallpaperContainer);

            mWallpaperControl.text1.setText(R.string.skin_picker_preview_wallpaper_control);
            mWallpaperControl.icon.setImageResource(R.drawable.ic_avatar_wallpapers);

            mWallpaperControl.text1.setEnabled(enabledWallpaperSetting);
            mWallpaperControl.text2.setEnabled(enabledWallpaperSetting);

            // The description's line limit comes from resources so it can differ per
            // configuration.
            mWallpaperControl.text2.setMaxLines(
                    getResources().getInteger(R.integer.component_wallpaper_item_description_lines));

            if (enabledWallpaperSetting) {
                mWallpaperControl.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWallpaperConfirm(skin, wallpaperTypes);
                    }
                });
            }

            mWallpaperContainer.addView(mWallpaperControl.root);

            // If the skin's own live wallpaper is already running, the choice becomes LIVE unless
            // STATIC was chosen; for example, a null choice turns into LIVE.
            if (currentWallpaperType != WallpaperType.STATIC) {
                if (isLiveWallpaperSet)
                    currentWallpaperType = WallpaperType.LIVE;
            }

            setCurrentWallpaperType(currentWallpaperType);
        }
    }

    private void addSkinSounds(Skin skin) {
        if (skin == null)
            throw new IllegalArgumentException();

        final Set<SoundType> soundTypes = mSkinManager.getSoundTypes(skin);
        final int[] soundTypeRes = SOUNDTYPE_RES.get(soundTypes);

        // Selected types the skin does not offer are dropped, so restored or default selections
        // shrink to the skin's set.
        mSoundTypes.retainAll(soundTypes);

        int descriptionMaxLines =
                getResources().getInteger(R.integer.component_sound_item_description_lines);

        // The row is hidden when the skin has no sounds or its combination has no resource entry.
        if (!soundTypes.isEmpty() && soundTypeRes != null) {
            // A single type uses a checkbox row with no dialog, which matches its two-element
            // resource entry.
            if (soundTypes.size() == 1) { // checkbox + description
                mSoundControl = getPreviewItem(null, R.layout.preview_component_check_item, mSoundContainer);
                mSoundControl.text1.setText(soundTypeRes[IDX_CONTROL_TITLE]);
                mSoundControl.text2.setMaxLines(descriptionMaxLines);
                mSoundControl.icon.setImageResource(R.drawable.ic_avatar_system_sounds);

                mSoundControl.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                        // Checking selects the skin's one type, and unchecking clears the
                        // selection.
                        if (enabled) setCurrentSoundTypes(soundTypes);
                        else setCurrentSoundTypes(null);
                    }
                });

                mSoundContainer.addView(mSoundControl.root);
            } else {
                mSoundControl = getPreviewItem(null, R.layout.preview_component_item, mSoundContainer);
                mSoundControl.text1.setText(soundTypeRes[IDX_CONTROL_TITLE]);
                mSoundControl.text2.setMaxLines(descriptionMaxLines);
                mSoundControl.icon.setImageResource(R.drawable.ic_avatar_system_sounds);

                mSoundControl.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With several types the row opens a multi-choice dialog instead of
                        // toggling.
                        onSoundConfirm(soundTypes);
                    }
                });

                mSoundContainer.addView(mSoundControl.root);
            }
        } else {
            mSoundContainer.setVisibility(View.GONE);
        }
        // Passing mSoundTypes to itself leaves the set unchanged, so this call only refreshes the
        // row's description.
        setCurrentSoundTypes(mSoundTypes);
    }

    /**
     * Stores the choice and, when the row exists, shows a description for none, live or static;
     * any non-null type other than LIVE reads as static.
     */
    private void setCurrentWallpaperType(WallpaperType wallpaperType) {
        mWallpaperType = wallpaperType;

        if (mWallpaperControl != null) {
            int descriptionRes;

            if (wallpaperType == null) {
                descriptionRes = R.string.skin_picker_preview_wallpaper_control_none;
            } else if (wallpaperType == WallpaperType.LIVE) {
                descriptionRes = R.string.skin_picker_preview_wallpaper_control_live;
            } else {
                descriptionRes = R.string.skin_picker_preview_wallpaper_control_static;
            }

            mWallpaperControl.text2.setText(descriptionRes);
        }
    }

    /**
     * After retainAll and then addAll, mSoundTypes holds exactly the given types; for example,
     * {ALARM, NOTIFICATION} followed by {NOTIFICATION, RINGTONE} leaves {NOTIFICATION, RINGTONE}.
     * Null empties the set, and the description is then looked up for the new contents.
     */
    private void setCurrentSoundTypes(Set<SoundType> soundTypes) {
        if (soundTypes != null) {
            // First remove all extraneous types
            mSoundTypes.retainAll(soundTypes);

            mSoundTypes.addAll(soundTypes);
        } else {
            mSoundTypes.clear();
        }

        if (mSoundControl != null) {
            int[] soundTypeRes = SOUNDTYPE_RES.get(mSoundTypes);

            if (soundTypeRes != null)
                mSoundControl.text2.setText(soundTypeRes[IDX_CONTROL_DESCRIPTION]);
        }
    }

    /**
     * Reuses the holder tagged on a recycled view, or else inflates the layout unattached and tags
     * the new root with its holder. Each call in this class passes null, so each call inflates a
     * new row.
     */
    private SkinPreviewItem getPreviewItem(
            View recycle, int layout, ViewGroup container) {
        SkinPreviewItem previewItem =
                recycle == null ? null : (SkinPreviewItem)recycle.getTag();

        if (previewItem == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            previewItem = new SkinPreviewItem(inflater.inflate(layout, container, false));
            previewItem.root.setTag(previewItem);
        }

        return previewItem;
    }

    /**
     * Builds the single-choice wallpaper dialog from the skin's types plus an optional entry for
     * applying no wallpaper. The type names travel in the response, so onWallpaperChoice can read
     * the choice back by position.
     */
    private void onWallpaperConfirm(Skin skin, Set<WallpaperType> wallpaperTypes) {
        if (skin == null || wallpaperTypes == null)
            throw new IllegalArgumentException();

        FragmentManager fm = getChildFragmentManagerNoStateLoss();
        if (fm != null) {
            ComponentName currentLiveWallpaper =
                    getCurrentLiveWallpaperComponentName();

            ComponentName skinLiveWallpaper = null;
            // Decides whether the dialog gets a trailing entry for applying no wallpaper; without
            // a live wallpaper running it is always offered.
            boolean keepCurrentOption = true;

            if (wallpaperTypes.contains(WallpaperType.LIVE)) {
                skinLiveWallpaper = mSkinManager.getLiveWallpaperComponentName(skin);
            }

            if (currentLiveWallpaper != null) {
                // The skin's own live wallpaper is already running, so no entry for keeping it is
                // offered.
                if (currentLiveWallpaper.equals(skinLiveWallpaper)) {
                    keepCurrentOption = false;
                } else {
                    Skin currentSkin = mSkinManager.getCurrentSkin();

                    if (currentSkin != null && !currentSkin.equals(skin)) {
                        ComponentName currentSkinLiveWallpaper =
                                mSkinManager.getLiveWallpaperComponentName(currentSkin);
                        // If the current live wallpaper is the current skin's live wallpaper,
                        // only offer keeping it when it isn't skinned by the current skin
                        if (currentLiveWallpaper.equals(currentSkinLiveWallpaper)) {
                            if (!mSkinManager.isSkinned(currentSkin, currentLiveWallpaper.getPackageName())) {
                                keepCurrentOption = true;
                            } else {
                                keepCurrentOption = false;
                            }
                        }
                    }
                }
            }

            // The arrays hold one slot per type plus one for the keep entry. The keep entry's name
            // slot stays null, which onWallpaperChoice reads as no type.
            String[] wallpaperTypeNames = new String[
                    wallpaperTypes.size() + (keepCurrentOption ? 1 : 0)];
            String[] wallpaperTypeStrings = new String[wallpaperTypeNames.length];

            // Preselection defaults to the last entry and moves to the current type when that type
            // is offered. For example, two types with a keep entry and a null choice preselect
            // index 2, the keep entry.
            int currentEntry = wallpaperTypeNames.length - 1;
            int i = 0;

            for (WallpaperType wallpaperType : wallpaperTypes) {
                if (wallpaperType == mWallpaperType)
                    currentEntry = i;

                wallpaperTypeNames[i] = wallpaperType.name();
                wallpaperTypeStrings[i] = wallpaperType == WallpaperType.LIVE ?
                        getString(R.string.skin_picker_dialog_wallpaper_option_live) :
                        getString(R.string.skin_picker_dialog_wallpaper_option_static);
                i++;
            }

            if (keepCurrentOption) {
                wallpaperTypeStrings[wallpaperTypeStrings.length - 1] = getString(
                        R.string.skin_picker_dialog_wallpaper_option_none);
            }

            Intent response = new Intent();
            response.putExtra(KEY_WALLPAPER_TYPES, wallpaperTypeNames);

            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_dialog_wallpaper_title)
                    .setSingleChoiceItems(wallpaperTypeStrings, currentEntry)
                    .setNegativeButton(android.R.string.cancel)
                    .setPostiveResponse(response)
                    .setRequestCode(R.id.skin_picker_request_code_wallpaper)
                    .create().show(fm, "dialog");
        }
    }

    private ComponentName getCurrentLiveWallpaperComponentName() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());

        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

        return wallpaperInfo != null ? wallpaperInfo.getComponent() : null;
    }

    private boolean isLiveWallpaperSet(ComponentName componentName) {
        if (componentName != null) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());

            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            if (wallpaperInfo != null) {
                return componentName.equals(wallpaperInfo.getComponent());
            }
        }

        return false;
    }

    private void onWallpaperChoice(Intent data) {
        int pos = SimpleDialogFragment.getSelectedPosition(data);
        if (pos > -1) {
            String[] wallpaperTypeNames =
                    data.getStringArrayExtra(KEY_WALLPAPER_TYPES);
            // Only a position inside the names array is used. For example, position 2 with names
            // [A, B, null] sets a null type, meaning no wallpaper.
            if (wallpaperTypeNames != null && wallpaperTypeNames.length > pos) {
                WallpaperType wallpaperType = null;

                if (wallpaperTypeNames[pos] != null)
                    wallpaperType = WallpaperType.valueOf(wallpaperTypeNames[pos]);

                setCurrentWallpaperType(wallpaperType);
            }
        }
    }

    /**
     * Builds a multi-choice dialog for a skin with several sound types. For example,
     * {NOTIFICATION, RINGTONE} has an entry of length 4, giving two options, indices
     * [NOTIFICATION, RINGTONE] as ordinals, and checks taken from mSoundTypes.
     */
    private void onSoundConfirm(Set<SoundType> soundTypes) {
        if (soundTypes == null || soundTypes.isEmpty())
            throw new IllegalArgumentException();

        final int[] soundTypeRes = SOUNDTYPE_RES.get(soundTypes);

        // Only entries with option strings open a dialog; single-type entries have none.
        if (soundTypeRes != null && soundTypeRes.length > IDX_FIRST_OPTION) {
            FragmentManager fm = getChildFragmentManagerNoStateLoss();
            if (fm != null) {
                String[] soundTypeStrings = new String[soundTypeRes.length - IDX_FIRST_OPTION];
                int[] soundTypeIndices = new int[soundTypeStrings.length];
                boolean[] checkedPositions = new boolean[soundTypeStrings.length];

                int i = IDX_FIRST_OPTION;
                int j = 0;
                while (i < soundTypeRes.length) {
                    SoundType soundType = null;

                    switch (soundTypeRes[i]) {
                        case R.string.skin_picker_dialog_sound_option_alarm:
                            soundType = SoundType.ALARM;
                            break;

                        case R.string.skin_picker_dialog_sound_option_notification:
                            soundType = SoundType.NOTIFICATION;
                            break;

                        case R.string.skin_picker_dialog_sound_option_ringtone:
                            soundType = SoundType.RINGTONE;
                            break;

                        default:
                            // Nothing to do
                            break;
                    }

                    // Indices, labels and check flags are filled in parallel, so position j means
                    // the same type in all three arrays; an unrecognised id gets -1 and is shown
                    // unchecked.
                    soundTypeIndices[j] =
                            soundType == null ? -1 : soundType.ordinal();
                    soundTypeStrings[j] =
                            getString(soundTypeRes[i]);
                    checkedPositions[j++] =
                            soundType != null && mSoundTypes.contains(soundType);
                    i += 1;
                }

                Intent response = new Intent();
                response.putExtra(KEY_SOUND_TYPES, soundTypeIndices);

                SimpleDialogFragment.build()
                        .setTitle(R.string.skin_picker_dialog_sound_title)
                        .setMultipleChoiceItems(soundTypeStrings, checkedPositions)
                        .setNegativeButton(android.R.string.cancel)
                        .setPositiveButton(R.string.skin_picker_dialog_sound_confirm)
                        .setRequestCode(R.id.skin_picker_request_code_sound)
                        .setPostiveResponse(response)
                        .create().show(fm, "dialog");
            }
        }
    }

    private void onSoundChoice(Intent data) {
        boolean[] checkedPositions = SimpleDialogFragment.getCheckedPositions(data);
        if (checkedPositions != null) {
            EnumSet<SoundType> soundTypes =
                    EnumSet.noneOf(SoundType.class);

            // The sound type indices must line up one-to-one with the checked flags. If they are
            // missing or differ in length, the set stays empty and the selection is cleared.
            int[] soundTypeIndices = data.getIntArrayExtra(KEY_SOUND_TYPES);
            if (soundTypeIndices != null && soundTypeIndices.length == checkedPositions.length) {
                for (int i = 0; i < checkedPositions.length; i++) {
                    SoundType soundType = SoundType.valueOf(soundTypeIndices[i]);
                    if (checkedPositions[i]) {
                        soundTypes.add(soundType);
                    }
                }
            }

            setCurrentSoundTypes(soundTypes);
        }
    }

    /**
     * Only asks for confirmation. The skin is applied in onApplySkinChoice when the apply request
     * code returns OK, and nothing is shown without a skin or after state is saved.
     */
    private void onApplySkinConfirm() {
        Activity activity = getActivity();
        FragmentManager fm = getChildFragmentManagerNoStateLoss();
        if (activity != null && fm != null && mSkin != null) {
            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_dialog_apply_title)
                    .setMessage(getString(R.string.skin_picker_dialog_apply_message, mSkin.getName(activity)))
                    .setNegativeButton(android.R.string.cancel)
                    .setPositiveButton(android.R.string.ok)
                    .setRequestCode(R.id.skin_picker_request_code_apply_theme)
                    .create().show(fm, "dialog");
        }
    }

    private void onApplySkinChoice() {
        Activity activity = getActivity();
        if (activity != null) {
            // Remembers whether the wallpaper was kept, for the next preview's default.
            setKeepingWallpaper(mWallpaperType == null);
            // Applies the skin with the chosen wallpaper type and sound set. Success is reported
            // to analytics and to the host, and failure shows an error dialog.
            if (mSkinManager.setSkin(mSkin, mWallpaperType, mSoundTypes, SkinChangeTrigger.SET_SKIN_ACTIVITY)) {
                if (mSkin != null) {
                    Analytics.getInstance(activity).trackSkinStatistics(
                            activity, Analytics.ALL_FLAGS, SkinChangeTrigger.SET_SKIN_ACTIVITY.name(),
                            mSkin.getPackageInfo().packageName);
                }
                mCallbacks.onSkinApplied(mSkin);
            } else {
                // The error dialog uses the fragment's own manager and sets no request code.
                FragmentManager fm = getFragmentManagerNoStateLoss();
                if (fm != null) {
                    SimpleDialogFragment.build()
                            .setTitle(R.string.skin_picker_error_title)
                            .setMessage(R.string.skin_picker_error_message)
                            .setPositiveButton(android.R.string.ok)
                            .create().show(fm, "dialog");
                }
            }
        }
    }

    /**
     * Reached only from the delete menu item, which onPrepareOptionsMenu keeps only when a
     * deletable skin is shown.
     */
    private void onDeleteSkinConfirm() {
        Activity activity = getActivity();
        FragmentManager fm = getChildFragmentManagerNoStateLoss();
        if (activity != null && fm != null) {
            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_dialog_delete_title)
                    .setMessage(getString(R.string.skin_picker_dialog_delete_message, mSkin.getName(activity)))
                    .setNegativeButton(android.R.string.cancel)
                    .setPositiveButton(R.string.skin_picker_dialog_delete_confirm)
                    .setRequestCode(R.id.skin_picker_request_code_delete_theme)
                    .create().show(fm, "dialog");
        }
    }

    private void onDeleteSkin() {
        Activity activity = getActivity();

        if (activity != null) {
            // The uninstall runs in a service that receives the skin's URI and is started through
            // ServiceGuard.
            Intent intent = new Intent(activity, SkinUninstallService.class);
            intent.setData(mSkin.toUri());

            ServiceGuard.startGuardedService(activity, intent);

            // The host is told nothing is previewed, and mSkin is cleared so the menu and FAB no
            // longer treat the removed skin as shown.
            mCallbacks.onSkinPreview(null);
            mSkin = null;
        }
    }

    /**
     * Prefers the intent passed to newInstance and falls back to the hosting activity's intent, or
     * returns null when detached.
     */
    private Intent getIntent() {
        Intent intent = null;

        Bundle arguments = getArguments();
        if (arguments != null)
            intent = arguments.getParcelable(KEY_INTENT);

        if (intent == null) {
            Activity activity = getActivity();
            intent = activity == null ? null : activity.getIntent();
        }

        return intent;
    }

    private void setKeepingWallpaper(boolean keep) {
        // Written only when the skin has a wallpaper row, so skins without wallpapers leave the
        // stored preference as it was; apply() writes asynchronously.
        if (mWallpaperControl != null) {
            SharedPreferences sharedPreferences = getPreferences();
            if (sharedPreferences != null)
                sharedPreferences.edit().putBoolean(KEY_KEEP_WALLPAPER, keep).apply();
        }
    }

    private boolean isKeepingWallpaper() {
        SharedPreferences sharedPreferences = getPreferences();
        // False when detached or never stored, so the default wallpaper type is used.
        return sharedPreferences != null && sharedPreferences.getBoolean(KEY_KEEP_WALLPAPER, false);
    }

    private SkinManager.WallpaperType getDefaultWallpaper() {
        // The default type is configured as an ordinal in resources and converted through
        // WallpaperType.valueOf.
        int wallpaperIndex = getResources().getInteger(R.integer.default_wallpaper_type_ordinal);
        return SkinManager.WallpaperType.valueOf(wallpaperIndex);
    }

    private SharedPreferences getPreferences() {
        Activity activity = getActivity();
        // Null when detached, and both preference helpers check for that.
        return activity != null ? activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE) : null;
    }

    private void updateApplyButton() {
        // Update the fab depending on whether or not the skin is the currently
        // active skin.
        if (null != mApplyFab) {
            Skin activeSkin = mSkinManager.getCurrentSkin();
            // Checked only when the previewed skin is the active one; a null mSkin, as after a
            // delete, leaves it unchecked.
            mApplyFab.setChecked(activeSkin != null && activeSkin.equals(mSkin));
        }
    }
}
