/*
 * Hosts the skin picker list and routes its callbacks according to the layout: when the inflated
 * layout has a details container, previews appear in a fragment beside the list; otherwise a
 * separate detail activity is opened. The previewed skin URI is the only state kept across
 * recreation, and only in two-pane mode. The picker finishes once a skin is applied here or the
 * detail activity reports success.
 */
package com.velnenor.runtimeskinning.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.components.SkinComponentsActivity;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.preview.SkinDetailActivity;
import com.velnenor.runtimeskinning.picker.preview.SkinPreviewFragment;
import com.velnenor.runtimeskinning.picker.sonyselect.MarketHelper;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.SimpleFragmentActivity;

/**
 * SkinPickerActivity allows selecting skins.
 *
 */
public class SkinPickerActivity extends SimpleFragmentActivity
        implements SkinPickerFragment.Callbacks, SkinPreviewFragment.Callbacks {

    /**
     * Bundle key for mPreviewedSkinUri; written and read only in two-pane mode.
     */
    private static final String STATE_PREVIEWED_SKIN_URI = "previewedSkinUri";

    /**
     * Fixed in onCreate from the layout; decides whether previews use the details pane or a
     * separate activity.
     */
    private boolean mTwoPaneMode;
    private Uri mPreviewedSkinUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.skin_picker_activity);

        // Determine whether the layout is two columns and needs the fragment for the skin details or
        // if we use two activities, one for the list and one for the details.
        mTwoPaneMode = (findViewById(R.id.details_container) != null);

        if (mTwoPaneMode && savedInstanceState != null) {
            mPreviewedSkinUri = savedInstanceState
                    .getParcelable(STATE_PREVIEWED_SKIN_URI);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The detail activity started from onShowSkin returns RESULT_OK when a skin was set, which
        // closes the picker too; other results leave it open.
        if (requestCode == R.id.skin_picker_request_code_set_theme
                && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mTwoPaneMode) {
            outState.putParcelable(STATE_PREVIEWED_SKIN_URI, mPreviewedSkinUri);
        }
    }

    @Override
    public void onActivateSkin(Skin skin) {
        // In one-pane mode activation does nothing here; in two-pane mode it records the skin's
        // URI and replaces the details pane with a fresh preview fragment.
        if (mTwoPaneMode && !skin.equals(mPreviewedSkinUri)) {
            mPreviewedSkinUri = skin.toUri();
            final Fragment fragment = SkinPreviewFragment.newInstance(skin.toUri());
            getFragmentManager().beginTransaction().replace(R.id.details_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onShowMarket() {
        MarketHelper.getMarket(this).launch(this);
    }

    @Override
    public void onShowMarketLink(Skin skin, Uri uri) {
        Market market = MarketHelper.getMarket(this);

        // Links the market rejects are ignored without feedback.
        if (market.isValidMarketUri(this, uri)) {
            market.onMarketLinkClicked(this, uri);
        }
    }

    @Override
    public void onShowSkin(Skin skin) {
        // Two-pane mode shows details through onActivateSkin instead, so this does nothing there.
        if (!mTwoPaneMode) {
            // One-pane layout: the details are shown in a separate activity.
            Intent intent = new Intent(this, SkinDetailActivity.class);
            intent.setData(skin.toUri());
            startActivityForResult(intent, R.id.skin_picker_request_code_set_theme);
        }
    }

    @Override
    public void onShowSkinComponents(Skin skin) {
        Intent intent = new Intent(this, SkinComponentsActivity.class);
        intent.setData(skin.toUri());
        startActivity(intent);
    }

    /**
     * List items can only be activated when there is a pane to show the activated skin.
     */
    @Override
    public boolean isActivateSupported() {
        return mTwoPaneMode;
    }

    @Override
    public boolean isDeleteSupported() {
        return true;
    }

    @Override
    public void onSkinPreview(Skin skin) {
        // A null skin in two-pane mode clears the details pane; a non-null skin is not handled
        // here.
        if (mTwoPaneMode && skin == null) {
            FragmentManager fm = getFragmentManager();
            final Fragment preview = fm.findFragmentById(R.id.details_container);

            if (preview != null) {
                fm.beginTransaction().remove(preview).commit();
            }
        }
    }

    @Override
    public void onSkinApplied(Skin skin) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it rather than the one that started
        // the activity.
        setIntent(intent);
    }

    @Override
    public int getInitialPosition(SkinPickerFragment pickerFragment, ItemAdapter adapter) {
        // Starts at the first item, or -1 when the adapter is empty.
        return adapter.getItemCount() > 0 ? 0 : -1;
    }

    @Override
    public int getInitialActivated(SkinPickerFragment pickerFragment, ItemAdapter adapter) {
        return adapter.getFirstSkinPosition();
    }
}
