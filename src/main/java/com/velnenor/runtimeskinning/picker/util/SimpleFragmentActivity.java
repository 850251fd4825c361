/*
 * Serves as a base activity that keeps the action bar's home-as-up state in step with the fragment
 * back stack and how the activity was launched. It finishes with RESULT_CANCELED when a package
 * registered through addRequiredPackageName is reported missing or removed. When the manifest
 * entry declares no parent activity, it also reports start and stop to Analytics with an entry
 * point derived from the launch Intent. onCreate sets up the package observer and back-stack
 * listener, and onDestroy tears them down.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.velnenor.actionbar.ActionBarHelper;
import com.velnenor.runtimeskinning.common.Constants;
import com.velnenor.runtimeskinning.common.analytics.Analytics;
import com.velnenor.runtimeskinning.common.util.BitmapCache;

public abstract class SimpleFragmentActivity extends Activity implements FragmentManager.OnBackStackChangedListener {

    private int mFlags;
    private PackageObserver mObserver;
    private boolean mTrackEntryPoint;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(ActionBarHelper.getActionBarBackground(ab.getThemedContext()));
        }
        // The launch flags are captured once, so isChild keeps judging the original launch.
        mFlags = getIntent().getFlags();
        // A missing package is treated the same as a removed one, and installs are ignored.
        mObserver = new PackageObserver(this) {

            @Override
            public void onPackageMissing(final String packageName) {
                onPackageRemoved(packageName);
            }

            @Override
            public void onPackageRemoved(final String packageName) {
                SimpleFragmentActivity.this.setResult(RESULT_CANCELED);
                SimpleFragmentActivity.this.finish();
            }

            @Override
            public void onPackageInstalled(final String packageName) {}
        };
        getFragmentManager().addOnBackStackChangedListener(this);
        // The observer exists only from here on, so addRequiredPackageName must not be called
        // before onCreate.
        mObserver.startListening();
        try {
            final ActivityInfo self = getPackageManager().getActivityInfo(getComponentName(), 0);
            // Only an activity with no declared parent is tracked. If the lookup fails, tracking
            // is turned off.
            mTrackEntryPoint = TextUtils.isEmpty(self.parentActivityName);
        } catch (final PackageManager.NameNotFoundException e) {
            mTrackEntryPoint = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);
        BitmapCache.clear();
        // The observer started in onCreate stops here, paired with the listener removal above.
        mObserver.endListening();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onUpdateHomeAsUp();
        // The same flag gates the start report here and the stop report in onStop, so the calls
        // stay paired.
        if (mTrackEntryPoint) {
            trackEntryPoint();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mTrackEntryPoint) {
            Analytics.getInstance(this).activityStop(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {

            case android.R.id.home: {
                final FragmentManager manager = getFragmentManager();
                // Home steps back through fragments first and finishes the activity only when the
                // back stack is empty.
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                } else {
                    finish();
                }
                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
            }

        }
        return handled;
    }

    @Override
    public void onBackStackChanged() {
        onUpdateHomeAsUp();
    }

    protected void onUpdateHomeAsUp() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Example: a launch without FLAG_ACTIVITY_NEW_TASK and an empty back stack still
            // enables up navigation through isChild. A new-task launch enables it only once a
            // fragment is on the back stack.
            final boolean homeEnabled = isChild(mFlags) || getFragmentManager().getBackStackEntryCount() > 0;
            actionBar.setHomeButtonEnabled(homeEnabled);
            actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
        }
    }

    /**
     * Adds a package that the observer watches; if it goes missing, this activity finishes.
     */
    protected void addRequiredPackageName(final String packageName) {
        mObserver.addPackageName(packageName);
    }

    // Launched without a new task, or with both of the 0x01000000 and 0x02000000 launch flags set
    private boolean isChild(final int flags) {
        // Example: flags with NEW_TASK set and only 0x01000000 also set give false, while adding
        // 0x02000000 gives true.
        return ((Intent.FLAG_ACTIVITY_NEW_TASK & flags) == 0) ||
                (((0x01000000 & flags) == 0x01000000)
                        && ((0x02000000 & flags) == 0x02000000));
    }

    private void trackEntryPoint() {
        final Intent intent = getIntent();
        final Constants.EntryPoint entryPoint;
        // An Intent with data counts as a notification entry and takes precedence over the isChild
        // launch check.
        if (intent.getData() != null) {
            entryPoint = Constants.EntryPoint.NOTIFICATION;
        } else if (isChild(mFlags)) {
            entryPoint = Constants.EntryPoint.SETTINGS;
        } else {
            entryPoint = Constants.EntryPoint.HOME;
        }
        Analytics.getInstance(this).activityStart(this, entryPoint);
    }

}
