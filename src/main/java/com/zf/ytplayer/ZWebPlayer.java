package com.zf.ytplayer;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.buongiorno.wrapper.StartActivity;
import com.zf.ZActivity;

/**
 * Handles playback of web videos using YouTube HTML player.
 */
public class ZWebPlayer {

    /** Currently active activity. */
    private static Activity context = null;

	/**
	 * Stores the activity used for playback.
	 * @param context The activity in which YouTube playback is executed.
	 */
	public ZWebPlayer(Activity context) {
		// The field is static, so each new player replaces the activity used by all instances and
		// by runInNativeThread.
		ZWebPlayer.context = context;
	}

    /** Request code that is used to create video playback activity. */
    public static final int PLAY_VIDEO_REQUEST = 1;

    /**
     * Executes callback methods on the game's GL thread.
     * @param runnable Callback to execute.
     */
    public static void runInNativeThread(final Runnable runnable) {
        // The stored activity must be a ZActivity. With no activity or game view the callback is
        // dropped.
        ZActivity activity = (ZActivity)context;

        if (activity != null) {
            final GLSurfaceView view = activity.gameView;

            if (view != null) {
                view.queueEvent(runnable);
            }
        }
    }

    /**
     * Displays video player activity.
     * @param webViewUrl Media request URL.
     */
	public void playVideo(final String webViewUrl) {

		// Requires the constructor to have run first. The activity starts on the UI thread, and
		// its result returns with PLAY_VIDEO_REQUEST.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				i.setClass(ZWebPlayer.context, ZWebPlayerActivity.activityClass);
				i.putExtra("webViewUrl", webViewUrl);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				StartActivity.startActivityForResult(context, i, PLAY_VIDEO_REQUEST);
			}
			
		});
	}


    /** Closes video player activity if it is opened. */
	public void stopVideo() {
		ZWebPlayerActivity.closeInstance();
	}

}
