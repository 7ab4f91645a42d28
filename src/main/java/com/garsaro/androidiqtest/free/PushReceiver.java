/*
 * Copies each received broadcast intent, keeping its action and extras, points the copy at
 * IqTestPushService and starts that service with it.
 */
package com.garsaro.androidiqtest.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM message to IqTestPushService.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setComponent(new ComponentName(context, IqTestPushService.class)));
    }
}
