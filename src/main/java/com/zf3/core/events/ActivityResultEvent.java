/*
 * Event type whose constructor takes an activity result's request code, result code and intent.
 */
package com.zf3.core.events;

import android.content.Intent;

public class ActivityResultEvent {
    public ActivityResultEvent(int requestCode, int resultCode, Intent intent) {
    }
}
