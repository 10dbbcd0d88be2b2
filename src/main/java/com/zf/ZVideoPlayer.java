/*
 * Starts the activity class named by ZActivities.VIDEO_ACTIVITY for a resource file name, with
 * mute and aspect options. The launch is posted to the UI thread of the given activity.
 * PLAY_VIDEO_REQUEST is the request code that comes back with that activity's result.
 */
package com.zf;

import android.app.Activity;
import android.content.Intent;

import com.buongiorno.wrapper.StartActivity;

public class ZVideoPlayer {
    private Activity context;

    public ZVideoPlayer(Activity context) {
        this.context = context;
    }

    public static final int PLAY_VIDEO_REQUEST = 0;

    public void playVideo(String moviePath, boolean mute) {
        // The two-argument form never keeps the aspect ratio.
        playVideo(moviePath, mute, false);
    }

    public void playVideo(final String moviePath, final boolean mute, final boolean saveAspect) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, ZActivities.VIDEO_ACTIVITY);
                intent.putExtra("moviePath", moviePath);
                intent.putExtra("mute", mute);
                intent.putExtra("saveAspect", saveAspect);
                // Suppresses the transition animation when the video screen opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                StartActivity.startActivityForResult(context, intent, PLAY_VIDEO_REQUEST);
            }
        });

        // Blocks the calling thread for 200 ms after posting the launch. An interrupt ends the
        // wait early, and the exception is silently swallowed.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
    }

}
