/*
 * Checks SkinDetailActivity, the preview screen opened for a package: URI. It covers the title and
 * version text, the buy button's market link and the parallax header while scrolling. It also
 * covers the apply button, which is checked only for the current skin, and deleting a skin.
 * Deletion goes through a confirmation dialog and SkinUninstallService. Every test installs the
 * sample skins first. open runs setup and then Start.settle so that work posted during start-up
 * has run before the views are read.
 */
package com.velnenor.runtimeskinning.picker.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.host.MarketStandIn;
import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.install.SkinUninstallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SkinDetailActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void installSkins() {
        SampleSkins.installAll();
    }

    private SkinDetailActivity open(String packageName) {
        Intent intent = new Intent(mApp, SkinDetailActivity.class)
                .setData(Uri.parse("package:" + packageName));
        SkinDetailActivity activity =
                Robolectric.buildActivity(SkinDetailActivity.class, intent).setup().get();
        Start.settle();
        return activity;
    }

    @Test
    public void previewShowsTitleAndVersion() {
        SkinDetailActivity activity = open(SampleSkins.RED);
        assertEquals("Red", ((TextView) activity.findViewById(R.id.preview_fragment_skin_title))
                .getText().toString());
        // The version line is built from the package's version name, shown after the word Version.
        assertEquals("Version 2.0", ((TextView) activity.findViewById(
                R.id.preview_fragment_skin_version)).getText().toString());
    }

    @Test
    public void buyButtonOpensMarketLinkInMarketApp() throws Exception {
        // Installs the activity that market links resolve to, so the resolve check below finds it.
        MarketStandIn.install();
        View buy = open(SampleSkins.RED).findViewById(R.id.preview_fragment_btn_buy);
        // The buy button is visible for RED.
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();

        Intent market = shadowOf(mApp).getNextStartedActivity();
        // The link is a market details URI with the package name as its id.
        assertEquals("market://details?id=" + SampleSkins.RED, market.getDataString());
        assertEquals(MarketStandIn.class.getName(),
                mApp.getPackageManager().resolveActivity(market, 0).activityInfo.name);
    }

    @Test
    @Config(qualifiers = "w411dp-h360dp")
    public void scrollingMovesParallaxHeader() {
        // The qualifiers set a screen only 360dp high, which leaves the page room to scroll.
        SkinDetailActivity activity = open(SampleSkins.RED);
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.preview_parallax_scroll_view);
        scroll.scrollTo(0, 100);
        // The header moves at half the scroll distance: a scroll of 100 gives a translation of 50,
        // within 0.01.
        assertEquals(scroll.getScrollY() * 0.5f,
                activity.findViewById(R.id.preview_fragment_splash).getTranslationY(), 0.01f);
        // Without a positive scroll, the half-speed check would pass with both values at 0.
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void applyButtonIsCheckedOnlyForCurrentSkin() throws Exception {
        new RuntimeSkinning().setCurrentSkin(mApp,
                mApp.getPackageManager().getPackageInfo(SampleSkins.GREEN, 0));
        // GREEN is current, so its apply button is checked and RED's is not.
        assertTrue(((Checkable) open(SampleSkins.GREEN)
                .findViewById(R.id.preview_fragment_fab_apply_theme)).isChecked());
        assertFalse(((Checkable) open(SampleSkins.RED)
                .findViewById(R.id.preview_fragment_fab_apply_theme)).isChecked());
    }

    @Test
    public void deleteUninstallsSkin() throws Exception {
        SkinDetailActivity activity = open(SampleSkins.GREEN);
        // clickMenuItem returns true only when the activity handled the delete item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete_theme));
        Start.settle();
        // The delete item only asks for confirmation; the positive button is what starts the
        // uninstall.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();

        // Confirming starts SkinUninstallService, which is then run by hand.
        Intent uninstall = shadowOf(mApp).getNextStartedService();
        assertEquals(SkinUninstallService.class.getName(), uninstall.getComponent().getClassName());
        Robolectric.buildIntentService(SkinUninstallService.class, uninstall).create()
                .handleIntent();
        // The uninstall reaches the package manager only once its pending callbacks run.
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        try {
            // Once the package is gone, NameNotFoundException is the expected outcome.
            mApp.getPackageManager().getPackageInfo(SampleSkins.GREEN, 0);
            throw new AssertionError("still installed");
        } catch (PackageManager.NameNotFoundException expected) {
            // uninstalled
        }
    }
}
