/*
 * Stand-in for the distribution wrapper's StartActivity (not served by any registry this project
 * reaches): the two static helpers through which the game starts activities.
 */
package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Intent;

public class StartActivity {

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
