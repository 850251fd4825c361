package com.velnenor.runtimeskinning.picker.install;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for catching package events, and forward them to the service.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the broadcast keeps its action and package data URI, which the service reads to
        // tell an install from a removal.
        Intent serviceIntent = new Intent(intent);
        // An explicit component makes the copied intent start this service rather than match the
        // original broadcast again.
        serviceIntent.setComponent(new ComponentName(context, PackageInstallService.class));
        context.startService(serviceIntent);
    }
}
