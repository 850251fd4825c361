/*
 * The program's start in Robolectric, doing the host's part as a device would: puts the
 * platform's verification store in place, installs the sample skins and a market app, registers
 * the media provider stand-in, suggests wallpaper dimensions as a home screen does, serves the
 * theme catalogue from its data file, launches the app's launcher activity through its manifest,
 * prints the texts on screen and writes a screenshot to target/start.png.
 */
package com.velnenor.host;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.runtimeskinning.VerificationStoreStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static CatalogueServer sCatalogue;
    private static final List<ActivityController<? extends Activity>> sLaunched = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Boots the host and launches the app as the launcher would. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VerificationStoreStandIn.install();
        SampleSkins.installAll();
        MarketStandIn.install();
        MediaProviderStandIn.register();
        WallpaperManager.getInstance(app).suggestDesiredDimensions(1080, 1920);
        CatalogueServer.pointClients(app, catalogue().getRootUrl());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> component = Class.forName(app.getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(component, launcher).setup();
        sLaunched.add(controller);
        settle();
        return controller.get();
    }

    /** Delivers a broadcast to the receivers the manifest declares for it, as the platform does. */
    public static void deliver(Intent broadcast) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, broadcast);
        }
    }

    /** Closes what launch opened, as the user leaving it would. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> controller : sLaunched) {
            controller.pause().stop().destroy();
        }
        sLaunched.clear();
    }

    /** The catalogue server, started once. */
    public static synchronized CatalogueServer catalogue() throws IOException {
        if (sCatalogue == null) {
            sCatalogue = new CatalogueServer(CatalogueServer.DATA);
        }
        return sCatalogue;
    }

    /** Lets the app's background loads finish and their results reach the main thread. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts on the activity's screen once the app's background work has settled. */
    public static String screen(Activity activity) {
        settle();
        return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /** The screen once the app's background loads show, or stop showing, the given text. */
    public static String screen(Activity activity, String text, boolean shown) {
        String screen = screen(activity);
        for (int i = 0; i < 50 && screen.contains(text) != shown; i++) {
            screen = screen(activity);
        }
        return screen;
    }

    /** Collects the texts of the visible TextViews under view, one a line. */
    public static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName());
        System.out.print(texts(decor, new StringBuilder()));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
