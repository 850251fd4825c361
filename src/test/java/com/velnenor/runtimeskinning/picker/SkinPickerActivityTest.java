/*
 * Checks the skin list screen. This covers its Downloaded and Preinstalled sections and the check
 * mark on the current skin. It also covers the featured banner read from the catalogue, opening a
 * skin's preview and refreshing when package broadcasts arrive. Further tests check binding to the
 * install service while the list is visible and the licence dialog from the menu. Most tests open
 * the list with Start.launch and read its text with Start.screen. closeScreens runs Start.closeAll
 * after every test so no screen carries over into the next one.
 */
package com.velnenor.runtimeskinning.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckedTextView;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.install.PackageInstallService;
import com.velnenor.runtimeskinning.picker.preview.SkinDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkinPickerActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        Start.closeAll();
    }

    /**
     * Only the window's touchable views are searched, so the row must already be shown; the helper
     * returns the skinTitle CheckedTextView whose text equals name, or throws AssertionError.
     */
    static CheckedTextView title(Activity activity, String name) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            View title = view.findViewById(R.id.skinTitle);
            if (title instanceof CheckedTextView
                    && name.equals(((CheckedTextView) title).getText().toString())) {
                return (CheckedTextView) title;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Sends an implicit broadcast whose data is a package: URI, the form in which package events
     * carry the package name.
     */
    private static void broadcast(Application app, String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    @Test
    public void listShowsSectionsAndMarksCurrentSkin() throws Exception {
        SampleSkins.installAll();
        // RED is stored as current before launch, so the list is built with it already marked.
        new RuntimeSkinning().setCurrentSkin(mApp,
                mApp.getPackageManager().getPackageInfo(SampleSkins.RED, 0));
        Activity activity = Start.launch();

        // Passing a name and true reads the screen once that text is shown, since the list fills
        // in after launch.
        String screen = Start.screen(activity, "Blue", true);
        // Each section header comes before its skins: downloaded Green and Red first, then
        // preinstalled Blue.
        assertTrue(screen, screen.contains("Downloaded\nGreen\nRed\nPreinstalled\nBlue\n"));
        // PLAIN has no skin definition, so it never appears in the list.
        assertFalse(Start.screen(activity).contains("Plain app"));
        // Only the current skin's title is checked; Green and Blue stay unchecked.
        assertTrue(title(activity, "Red").isChecked());
        assertFalse(title(activity, "Green").isChecked());
        assertFalse(title(activity, "Blue").isChecked());
    }

    @Test
    public void listShowsFeaturedBannerFromCatalogue() throws Exception {
        Activity activity = Start.launch();
        String screen = Start.screen(activity, "Forest", true);
        // Banner items come first, each as a title line followed by a line reading Velnenor.
        assertTrue(screen, screen.startsWith("Ocean\nVelnenor\nForest\nVelnenor\n"));
    }

    @Test
    public void tappingSkinOpensItsPreview() throws Exception {
        Activity activity = Start.launch();
        Start.screen(activity, "Red", true);
        ((View) title(activity, "Red").getParent()).performClick();

        // The click goes to the row, the title's parent, and starts SkinDetailActivity with the
        // skin's package: URI as data.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinDetailActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("package:" + SampleSkins.RED, preview.getDataString());
    }

    @Test
    public void packagesChangedWhileListIsOpenRefreshIt() throws Exception {
        Activity activity = Start.launch();
        // The package manager changes before the broadcast is sent, so when the list reloads on
        // the broadcast it no longer finds RED.
        shadowOf(mApp.getPackageManager()).removePackage(SampleSkins.RED);
        broadcast(mApp, Intent.ACTION_PACKAGE_REMOVED, SampleSkins.RED);
        // With false, the screen is read once Red has gone from it.
        assertFalse(Start.screen(activity, "Red", false).contains("Red"));

        // Reinstalls the red sample so the ADDED broadcast can bring it back, sorted after Green.
        SampleSkins.install("red", 0);
        broadcast(mApp, Intent.ACTION_PACKAGE_ADDED, SampleSkins.RED);
        assertTrue(Start.screen(activity, "Red", true).contains("Green\nRed\n"));
    }

    @Test
    public void openListBlocksInstallNotificationsEachTimeItIsShown() {
        // setup runs create, start and resume, after which the list holds one service connection.
        ActivityController<SkinPickerActivity> list =
                Robolectric.buildActivity(SkinPickerActivity.class).setup();
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        list.pause().stop();
        // Stopping the list releases its connection.
        assertEquals(0, shadowOf(mApp).getBoundServiceConnections().size());
        // Bringing the list back to the foreground binds again, so the binding follows each time
        // the list is shown rather than only the first time.
        list.restart().start().resume();
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        list.pause().stop().destroy();

        // While bound, the install service drops package events instead of announcing them.
        SampleSkins.installAll();
        // bind() puts the service into the bound state on its own, since the list above is
        // destroyed; handleIntent for GREEN must then post no notification.
        Robolectric.buildIntentService(PackageInstallService.class, new Intent(
                Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SampleSkins.GREEN)))
                .create().bind().handleIntent();
        assertTrue(shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void licenceDialogOpensFromMenu() throws Exception {
        Activity activity = Start.launch();
        // The dialog is shown through the main looper, so the looper is idled before reading it.
        shadowOf(activity).clickMenuItem(R.id.action_show_license);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Collects every text in the dialog's view tree into one string for the checks below.
        String text = Start.texts(dialog.getWindow().getDecorView(), new StringBuilder())
                .toString();
        assertTrue(text, text.contains("Licence") && text.contains("without warranty"));
    }
}
