/*
 * Checks the catalogue screen, which loads its themes from a server. It covers a tab per category
 * with a grid of themes, dropping the connectivity receiver once loaded, and filtering by search.
 * It also covers opening a market link with a logged event on tap, the optional what's-new menu
 * item, and an error dialog when no server answers. open points the catalogue clients at a root
 * URL, builds the activity and may wait for a theme name to appear. Every controller it builds is
 * kept in mOpened, and closeScreens takes each one down after the test.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.SearchView;

import com.velnenor.host.CatalogueServer;
import com.velnenor.host.MarketStandIn;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SonySelectActivityTest {
    private final List<ActivityController<SonySelectActivity>> mOpened = new ArrayList<>();

    /** Closes the screens, so that no load of the shared catalogue clients stays pending. */
    @After
    public void closeScreens() {
        for (ActivityController<SonySelectActivity> controller : mOpened) {
            // The lifecycle is run in its platform order, so each screen ends its loading before
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the catalogue and waits until its first grid shows the given theme. */
    private Activity open(String rootUrl, String expected) throws Exception {
        // The clients are pointed before the activity is built, so its first load goes to rootUrl.
        CatalogueServer.pointClients(RuntimeEnvironment.getApplication(), rootUrl);
        ActivityController<SonySelectActivity> controller =
                Robolectric.buildActivity(SonySelectActivity.class).setup();
        mOpened.add(controller);
        Activity activity = controller.get();
        // A null name skips waiting, for the case where no load can succeed.
        if (expected != null) {
            Start.screen(activity, expected, true);
        }
        return activity;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.grid);
    }

    @Test
    public void catalogueShowsTabPerCategoryWithThemes() throws Exception {
        Activity activity = open(Start.catalogue().getRootUrl(), "Forest");
        String screen = Start.screen(activity);
        // Category tabs appear in order, Featured before Dark.
        assertTrue(screen, screen.contains("Featured\nDark\n"));
        // Each theme shows its title followed by a line reading Velnenor.
        assertTrue(screen, screen.contains("Ocean\nVelnenor\nForest\nVelnenor\n"));
        // The first grid holds the two themes Ocean and Forest.
        assertEquals(2, grid(activity).getAdapter().getCount());
    }

    @Test
    public void loadedCatalogueStopsWatchingConnectivity() throws Exception {
        open(Start.catalogue().getRootUrl(), "Forest");
        // After a successful load, no registered receiver still listens for CONNECTIVITY_ACTION.
        for (ShadowApplication.Wrapper receiver :
                shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Test
    public void searchFiltersGrid() throws Exception {
        Activity activity = open(Start.catalogue().getRootUrl(), "Forest");
        // The search field is the action view of the search menu item.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        // submit is false, so the grid filters as the text changes, without a submit.
        search.setQuery("ocean", false);
        Start.settle();
        // The query matches Ocean only, leaving one item in the grid.
        assertEquals(1, grid(activity).getAdapter().getCount());
        assertTrue(Start.screen(activity).contains("Ocean\n"));
        assertFalse(Start.screen(activity).contains("Forest\n"));
    }

    @Test
    public void tappingThemeOpensMarketAndRecordsDownload() throws Exception {
        MarketStandIn.install();
        Activity activity = open(Start.catalogue().getRootUrl(), "Forest");
        GridView grid = grid(activity);
        // The first grid item is Ocean, and its bannerClickTarget handles the tap.
        grid.getChildAt(0).findViewById(R.id.bannerClickTarget).performClick();

        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velnenor.skin.ocean", market.getDataString());
        assertEquals(MarketStandIn.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(market, 0).activityInfo.name);
        boolean recorded = false;
        // Passes if any GAV2 log line is an event line that mentions featured.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
            recorded |= item.msg.startsWith("event ") && item.msg.contains("featured");
        }
        assertTrue(recorded);
    }

    @Test
    public void whatsNewShowsOnlyWhenSomethingResolvesIt() throws Exception {
        Activity without = open(Start.catalogue().getRootUrl(), "Forest");
        // Nothing resolves the what's-new intent yet, so the menu has no such item.
        assertNull(shadowOf(without).getOptionsMenu().findItem(R.id.action_whats_new));

        Intent whatsNew = new Intent(Intent.ACTION_VIEW, Uri.parse("entrance://app/themes"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.velnenor.entrance";
        info.activityInfo.name = "com.velnenor.entrance.WhatsNew";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(whatsNew, info);
        // A second screen is opened because the first built its menu before the entry was
        // registered.
        Activity with = open(Start.catalogue().getRootUrl(), "Forest");
        assertTrue(shadowOf(with).clickMenuItem(R.id.action_whats_new));
        assertEquals(whatsNew.getData(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getData());
    }

    @Test
    public void errorDialogAppearsWhenNoServerAnswers() throws Exception {
        // A socket bound to a free port accepts connections but never answers, so the request
        // waits instead of failing at once.
        try (ServerSocket silent = new ServerSocket(0)) {
            open("http://localhost:" + silent.getLocalPort() + "/", null);
            // Moves the main looper's clock 61 seconds ahead; the error dialog must be showing
            // within that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog shows the catalogue error message from the resources.
            assertEquals(RuntimeEnvironment.getApplication()
                    .getString(R.string.skin_picker_error_message_sonyselect),
                    shadowOf(dialog).getMessage().toString());
        }
    }
}
