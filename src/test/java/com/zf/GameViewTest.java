/*
 * Drives the launcher activity through Robolectric and checks that lifecycle, keys, saved state,
 * activity results, touches, the accelerometer, frame pacing and widget intents reach the engine
 * or its services. The recorded engine calls are the evidence. Each test launches the game first.
 * engine() drains the GL and main queues before it reads the calls, so work the view queued is
 * counted only once it has run.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zaldelix.ctrm.CTRMActivity;
import com.zf3.core.GameContext;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.threads.GameThreadRunner;

import host.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class GameViewTest extends GameTest {

    /**
     * Subscriber that records each lifecycle event's name in arrival order, so the whole sequence
     * can be compared at once.
     */
    public static class Events {
        final List<String> seen = new ArrayList<String>();

        @Subscribe public void on(GameActivityOnCreateCalled e) { seen.add("create"); }
        @Subscribe public void on(GameActivityOnStartCalled e) { seen.add("start"); }
        @Subscribe public void on(GameActivityOnResumeCalled e) { seen.add("resume"); }
        @Subscribe public void on(GameActivityOnPauseCalled e) { seen.add("pause"); }
        @Subscribe public void on(GameActivityOnStopCalled e) { seen.add("stop"); }
        @Subscribe public void on(GameActivityOnDestroyCalled e) { seen.add("destroy"); }
    }

    @Test
    public void startAndLifecycleReachTheServicesTheContextAndTheEngine() {
        Events events = new Events();
        // Registered before launch so the create event is caught; the default bus is process-wide,
        // hence the unregister in finally.
        EventBus.getDefault().register(events);
        try {
            launch();
            // Every name the engine looks up, renderer included, must resolve to a service once
            // the game is launched.
            for (String name : new String[] { "activities", "soundPlayer", "resourceLoader", "urlLoader",
                    "preferences", "systemInfo", "analytics", "videoPlayer", "webPlayer", "reviewRequest",
                    "eventDispatcher", "localPushes", "renderer" }) {
                assertNotNull(name, service(name));
            }
            GameContext context = GameContext.getInstance();
            assertSame(activity, context.getActivity());
            assertNotNull(context.getContext());
            // The context holds the very layout the view was added to.
            assertSame(activity.gameView.getParent(), context.get(RelativeLayout.class));
            assertNotNull(context.get(GameThreadRunner.class));
            // Launch resumes once, so exactly one resume call reaches the native side.
            assertEquals(1, engine("nativeOnResume").size());

            // A second instance while the game runs finishes at once and touches nothing.
            CTRMActivity second = Robolectric.buildActivity(CTRMActivity.class).create().get();
            assertTrue(second.isFinishing());
            assertSame(activity, context.getActivity());

            // Teardown posts pause, stop and destroy after the launch's create, start and resume;
            // each native call arrives exactly once.
            controller.pause().stop().destroy();
            assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "destroy"), events.seen);
            assertEquals(1, engine("nativeOnPause").size());
            assertEquals(1, engine("nativeOnDestroy").size());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void backAndMenuReachTheEngineOnTheGameThread() {
        launch();
        // A Back release with no press seen goes to the platform, not to the engine.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Counted after idle, so a call queued for the GL thread would have shown up.
        assertEquals(0, engine("nativeBackPressed").size());

        // A full press and release reaches the engine once, and a Menu release alone is enough for
        // its call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(1, engine("nativeBackPressed").size());
        assertEquals(1, engine("nativeMenuPressed").size());
        // The engine handled Back rather than the platform, so the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveAndRestoreHandTheBundleToTheEngine() {
        launch();
        Bundle saved = new Bundle();
        // The engine gets the very Bundle the controller passed, so it can write into it.
        controller.saveInstanceState(saved);
        assertSame(saved, engine("nativeSaveState").get(0).args.get(0));

        // An empty bundle means nothing was saved: the engine is not asked to restore.
        controller.restoreInstanceState(new Bundle());
        assertEquals(0, engine("nativeRestoreState").size());
        Bundle state = new Bundle();
        state.putInt("level", 3);
        // A bundle with one entry counts as saved state and is handed on as it is.
        controller.restoreInstanceState(state);
        assertSame(state, engine("nativeRestoreState").get(0).args.get(0));
    }

    @Test
    public void aResultReachesTheLauncherThatAskedForIt() {
        launch();
        List<ActivityResult> results = new ArrayList<ActivityResult>();
        // A launcher is registered through the result registry; the next started activity is the
        // pick intent, and its result is fed back.
        activity.getActivityResultRegistry().register("pick", new ActivityResultContracts.StartActivityForResult(),
                results::add).launch(new Intent(Intent.ACTION_PICK));
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
    }

    @Test
    public void aTouchAndTheAccelerometerReachTheEngineInAFrame() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before launch so the sensor exists when the activity looks it up.
        shadowOf(sensors).addSensor(accelerometer);
        launch();

        long now = SystemClock.uptimeMillis();
        // Four events of one gesture, all stamped with the same time; no frame runs between them.
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 11, 21, 0));
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 12, 22, 0));
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 22, 0));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 3f }).build());

        ShadowGLSurfaceView gl = Shadow.extract(activity.gameView);
        // One frame at 800x480 delivers the surface size, the view creation and the queued input
        // to the engine.
        gl.drawFrame(800, 480);

        assertEquals(Arrays.<Object>asList(800L, 480L), engine("nativeSurfaceChanged").get(0).args);
        // The engine receives the view's service registry as its first argument.
        assertSame(activity.gameView.jniManager, engine("nativeViewCreated").get(0).args.get(0));
        assertNotNull(engine("nativeViewCreated").get(0).args.get(1));
        // The two moves collapse into one with the newest position.
        assertEquals(Arrays.<Object>asList(10f, 20f, 0, 0), engine("nativePassTouch").get(0).args);
        // The last value numbers the phase as 0 for down, 1 for move and 2 for up, unlike
        // MotionEvent, where up is 1 and move is 2.
        assertEquals(Arrays.<Object>asList(12f, 22f, 0, 1), engine("nativePassTouch").get(1).args);
        assertEquals(Arrays.<Object>asList(12f, 22f, 0, 2), engine("nativePassTouch").get(2).args);
        assertEquals(3, engine("nativePassTouch").size());
        // At rotation 0 the screen's y axis is turned over.
        assertArrayEquals(new Object[] { 1f, -2f, 3f }, engine("nativePassAccelerometer").get(0).args.toArray());
    }

    @Test
    public void theFrameCapHoldsAFrameToItsLength() {
        launch();
        ShadowGLSurfaceView gl = Shadow.extract(activity.gameView);
        gl.drawFrame(800, 480);
        // At 20 fps a frame lasts 1000 / 20 = 50 ms; the check asks for at least 45.
        activity.gameView.renderer.setFps(20);
        try {
            long start = System.currentTimeMillis();
            gl.drawFrame(800, 480);
            assertTrue(System.currentTimeMillis() - start >= 45);
        } finally {
            // Put back to 62 even when the assertion fails.
            activity.gameView.renderer.setFps(62);
        }
    }

    @Test
    public void aWidgetIntentsCodeReachesTheEventDispatcher() {
        launch();
        ZEventDispatcher dispatcher = service("eventDispatcher");
        // The launch intent is read before the interpreter is set: no code for it.
        assertEquals(0, engine("getCodeForNotification").size());

        // The interpreter, set after onCreate, turns the intent's requestCode extra, 4, into a
        // queued event.
        controller.newIntent(new Intent().putExtra("requestCode", 4));
        assertEquals(4, dispatcher.getNextEvent(true));
        // The queue then holds nothing, and the read gives 0.
        assertEquals(0, dispatcher.getNextEvent(false));
    }
}
