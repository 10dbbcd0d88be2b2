package com.zf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldelix.ctrm.CTRMActivity;

import engine.Engine;
import host.ShadowGLSurfaceView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as the launcher does, and ends it after each test: the game's static state
 * lives on across tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<CTRMActivity> controller;
    protected CTRMActivity activity;

    @Before
    public void clearEngine() {
        Engine.clear();
    }

    protected CTRMActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(CTRMActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void endGame() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T> T service(String name) {
        return (T) activity.gameView.jniManager.get(name);
    }

    /** Lets the GL thread and the UI thread run what was queued on them. */
    protected static void idle() {
        ShadowGLSurfaceView.idle();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowGLSurfaceView.idle();
    }

    /** The next activity that the game started, once the queued work has run. */
    protected Intent nextStarted() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static List<Engine.Call> engine(String name) {
        idle();
        return Engine.calls(name);
    }
}
