/*
 * Forwards view, UI event and activity lifecycle calls to the Google Analytics EasyTracker
 * singleton. The constructor points that singleton at a wrapped application context and sets
 * custom dimensions for device model, build id and sample rate. View and event sends go through
 * MainThreadHelper.run, while activity start and stop must already be on the main thread and throw
 * otherwise.
 */
package com.velnenor.runtimeskinning.common.analytics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.runtimeskinning.common.util.MainThreadHelper;

class EasyAnalyticsTracker implements AnalyticsTracker {

    private static final int SYSTEM = 129;

    // The no.1 indexed dimension is the model
    private static final int DIM_MODEL = 1;

    private static final int DIM_BUILD = 2;

    private static final int DIM_SAMPLE_RATE = 3;

    public EasyAnalyticsTracker(Context context) {
        // The wrapper routes the tracker's service binding through bindServiceSafely.
        EasyTracker.getInstance().setContext(
                new ContextWrapper(context.getApplicationContext()) {
                    @Override
                    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                        return bindServiceSafely(getBaseContext(), service, conn, flags);
                    }

                    @Override
                    public Context getApplicationContext() {
                        // Returning the wrapper itself keeps the bindService override in effect
                        // when the application context is requested from it.
                        return this;
                    }
                });

        final Tracker tracker = EasyTracker.getTracker();
        tracker.setCustomDimension(DIM_MODEL, Build.MODEL);
        tracker.setCustomDimension(DIM_BUILD, Build.ID);
        // The sample rate is converted to text because the dimension value is a string.
        tracker.setCustomDimension(DIM_SAMPLE_RATE, String.valueOf(tracker.getSampleRate()));
    }

    @Override
    public void onSendView(final String viewEvent) {
        MainThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                EasyTracker.getTracker().sendView(viewEvent);
            }
        });
    }

    @Override
    public void onUiEvent(final String action, final String label) {
        MainThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                EasyTracker.getTracker().sendEvent("ui_action", action, label, 0L);
            }
        });
    }

    @Override
    public void onActivityStart(Activity activity) {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on main thread");
        }
        EasyTracker.getInstance().activityStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on main thread");
        }
        EasyTracker.getInstance().activityStop(activity);
    }

    private boolean bindServiceSafely(Context context, Intent service, ServiceConnection conn,
            int flags) {
        // Above API level 19, an implicit intent is bound only if it resolves to a service whose
        // application flags share a bit with SYSTEM. In that case the intent is made explicit,
        // which modifies the caller's Intent object; otherwise false is returned without binding.
        if (Build.VERSION.SDK_INT > 19 && service.getComponent() == null) {
            final ResolveInfo res = context.getPackageManager().resolveService(service, 0);
            if (res == null || (res.serviceInfo.applicationInfo.flags & SYSTEM) == 0) {
                return false;
            }
            service.setComponent(new ComponentName(res.serviceInfo.packageName,
                    res.serviceInfo.name));
        }
        return context.bindService(service, conn, flags);
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
