/*
 * Base activity for showing one skin, whose package comes from the intent's data URI. onCreate
 * asks for an overlay action bar and marks the result cancelled. Subclasses then call
 * onCreateFragment, which sets the layout, checks the URI and adds SkinPreviewFragment once.
 * onResume fades the action bar background in step with parallax scrolling, and onStop restores
 * its alpha when the activity finishes. The fragment callbacks set the result, finish, or open
 * related screens.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.velnenor.actionbar.ActionBarHelper;
import com.velnenor.parallax.ObservableScrollView;
import com.velnenor.parallax.ParallaxContainerLayout;
import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.components.SkinComponentsActivity;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.sonyselect.MarketHelper;
import com.velnenor.runtimeskinning.picker.util.SimpleFragmentActivity;

abstract class AbstractSkinPreviewActivity extends SimpleFragmentActivity implements SkinPreviewFragment.Callbacks {
    /**
     * Whether the preview offers deleting; subclasses fix this through the constructor and the
     * fragment reads it through isDeleteSupported.
     */
    private final boolean mDeleteSupported;
    /**
     * Background drawable whose alpha is changed while scrolling, with its starting alpha kept so
     * onStop can restore it.
     */
    private Drawable mActionBarBackground;
    private int mActionBarAlpha;

    AbstractSkinPreviewActivity(boolean deleteSupported) {
        mDeleteSupported = deleteSupported;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // The result stays cancelled unless onSkinApplied replaces it.
        setResult(RESULT_CANCELED);
    }

    /**
     * Subclasses must call this after super.onCreate, since it needs the window feature and the
     * default result set there.
     */
    protected void onCreateFragment(Bundle savedInstanceState) {
        setContentView(R.layout.skin_preview_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            mActionBarBackground = ActionBarHelper.getActionBarBackground(actionBar.getThemedContext());
            mActionBarAlpha = mActionBarBackground.getAlpha();
            actionBar.setBackgroundDrawable(mActionBarBackground);
        }

        Uri uri = getIntent().getData();
        // Intent data that is not a package URI ends the activity before a layout-backed fragment
        // is added.
        if (UriUtil.isPackageUri(uri)) {
            addRequiredPackageName(UriUtil.getPackageName(uri));
        } else {
            Log.w("skin-core/skin-selector", "Invalid Intent used to start activity, " + getIntent());
            finish();
            return;
        }

        // After a restore the fragment manager recreates the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            SkinPreviewFragment details = SkinPreviewFragment.newInstance(uri);
            getFragmentManager().beginTransaction()
                    .replace(R.id.details_container, details)
                    .commit();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        final ParallaxContainerLayout container = (ParallaxContainerLayout) findViewById(R.id.preview_parallax_container);
        if (container != null) {
            container.setParallaxContainerListener(new ParallaxContainerLayout.ParallaxContainerListener() {
                // These buffers are reused on every scroll callback instead of being allocated
                // each time.
                private final int[] mLocation = new int[2];
                private final Rect mRect = new Rect();
                private final ObservableScrollView mScrollView =
                        (ObservableScrollView) findViewById(R.id.preview_parallax_scroll_view);
                @Override
                public void onScrollStateChanged(View content, boolean touchScroll) {

                }

                @Override
                public void onScroll(View content, int i, int scrollY) {
                    ActionBar actionBar = getActionBar();
                    // Without an action bar the height is -1, so the check below skips all fading.
                    int actionBarHeight = actionBar != null ? actionBar.getHeight() : -1;

                    if ((actionBarHeight > 0)) {
                        content.getLocationInWindow(mLocation);
                        content.getWindowVisibleDisplayFrame(mRect);
                        // Converts the window position into coordinates relative to the visible
                        // display frame, removing areas such as the status bar.
                        mLocation[0] -= mRect.left;
                        mLocation[1] -= mRect.top;

                        final int scrollViewProperHeight = mScrollView.getBottom() - mScrollView.getTop();
                        final int scrollRange = mScrollView.computeVerticalScrollRange();
                        // Once the content's top, less the action bar height, exceeds the
                        // scrollable distance left, the fade stops and the background is made
                        // transparent.
                        final boolean atEndOfScroll = (content.getTop() - actionBarHeight) > scrollRange - scrollViewProperHeight;
                        if (atEndOfScroll) {
                            // hide the action bar background at the end of the scroll and stop listening
                            mActionBarBackground.setAlpha(0);
                            // After this the fade stays off until onResume registers a new
                            // listener.
                            container.setParallaxContainerListener(null);
                        } else {
                            // Example: with top 600 and bar height 100, maxScrollY is 500; a
                            // location of 350 gives progress 0.5 and alpha 127, and smaller
                            // locations give a more opaque background.
                            final float maxScrollY = content.getTop() - actionBarHeight;
                            final float progress = (mLocation[1] - actionBarHeight) / maxScrollY;
                            final float clampProgress = Math.max(0f, Math.min(1f, progress));
                            final int alpha = (int) (255 * (1f - clampProgress));

                            mActionBarBackground.setAlpha(alpha);
                        }
                    }
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        // Alpha is restored only when the activity is finishing, so a stop caused by a
        // configuration change keeps the faded value.
        if (isFinishing() && mActionBarBackground != null) {
            mActionBarBackground.setAlpha(mActionBarAlpha);
        }
    }

    @Override
    public void onSkinPreview(Skin skin) {
        // A null skin means there is nothing to preview; a non-null skin needs no action here.
        if (skin == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onSkinApplied(Skin skin) {
        // RESULT_OK reaches the caller only because it is set before finish.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onShowSkinComponents(Skin skin) {
        // Passes the skin as a URI so the components screen can look it up again.
        Intent intent = new Intent(this, SkinComponentsActivity.class);
        intent.setData(skin.toUri());
        startActivity(intent);
    }

    @Override
    public void onShowMarketLink(Skin skin, Uri link) {
        MarketHelper.getMarket(this).onMarketLinkClicked(this, link);
    }

    @Override
    public boolean isDeleteSupported() {
        return mDeleteSupported;
    }
}
