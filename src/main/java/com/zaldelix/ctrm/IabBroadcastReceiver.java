/*
 * Broadcast receiver that forwards every broadcast it gets to an optional listener.
 */
package com.zaldelix.ctrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void onBroadcast();
    }

    private IabBroadcastListener listener;

    /**
     * Ignores both the context and the intent contents. With no listener set, the broadcast is a
     * no-op.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcast();
        }
    }
}
