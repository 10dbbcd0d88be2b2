/*
 * The host's part in starting the game under Robolectric, as Android does: the application, then
 * the launcher activity from its intent through create, start and resume; one frame on the GL
 * thread with a touch queued before it; Back; then pause, stop and destroy. What reaches the
 * engine is printed by its stand-in. Run: mvn test -Dtest=StartGame
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.zaldelix.ctrm.CTRMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        Context application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<CTRMActivity> controller =
                Robolectric.buildActivity(CTRMActivity.class, launch).create().start().resume().visible();
        CTRMActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        ShadowGLSurfaceView glThread = Shadow.extract(activity.gameView);
        glThread.drawFrame(1280, 720);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowGLSurfaceView.idle();

        controller.pause().stop().destroy();
        ShadowGLSurfaceView.idle();
    }
}
