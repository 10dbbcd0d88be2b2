package com.zf.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zf.util.AppLogger;

/**
 * Receives local notification intents and displays the notification along with current application icon.
 */
public class LocalPushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLogger.info("LocalPushBroadcastReceiver", "Received LocalPush intent");

        ZPushes.sendNotification(context, intent.getExtras());
    }

}
