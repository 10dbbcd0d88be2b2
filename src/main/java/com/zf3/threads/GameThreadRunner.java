package com.zf3.threads;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Runs work on the game (GL) thread of the game view, or on the activity's UI thread.
 */
public class GameThreadRunner {
    private final GLSurfaceView view;
    private final Activity activity;

    public GameThreadRunner(GLSurfaceView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    public void runOnGameThread(Runnable action) {
        view.queueEvent(action);
    }

    public void runOnUIThread(Runnable action) {
        activity.runOnUiThread(action);
    }
}
