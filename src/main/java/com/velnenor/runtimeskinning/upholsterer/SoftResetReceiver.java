/*
 * On any broadcast it receives, starts SetDefaultSkinService through ServiceGuard, restoring the
 * default skin and reapplying all of its resources.
 */
package com.velnenor.runtimeskinning.upholsterer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.runtimeskinning.common.util.ServiceGuard;

public class SoftResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent softResetIntent = new Intent(context, SetDefaultSkinService.class);
        ServiceGuard.startGuardedService(context, softResetIntent);
    }
}
