/*
 * Turns an incoming intent into an app code by passing its int extra "requestCode" to native code.
 */
package com.zaldelix.ctrm;

import android.content.Intent;

import com.zf.IntentCodeResolver;

import java.util.HashMap;

public class WidgetIntentInterpreter extends IntentCodeResolver {

    public native int getCodeForNotification(int notificationType);

    /**
     * An intent without that extra passes -1, so native getCodeForNotification decides what -1
     * resolves to.
     */
    @Override
    public int resolveCode(final Intent intent) {
        return getCodeForNotification(intent.getIntExtra("requestCode", -1));
    }

    static {
        HashMap<Integer, String> codeToInternalName = new HashMap<Integer, String>() {{
            put(1, "SHOWMAP");
            put(2, "SHOWACHIEVEMENTS");
            put(3, "SHOWSTOREHINTS");
            put(4, "SHOWSTOREBOMBS");
            put(5, "SHOWSTORETELEPORTS");
        }};
    }

}
