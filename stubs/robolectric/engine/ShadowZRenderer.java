/*
 * Stand-in for the game's native engine (see Engine): ZRenderer's native methods, recorded.
 */
package engine;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.zf.ZJNIManager;
import com.zf.ZRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZRenderer.class, isInAndroidSdk = false)
public class ShadowZRenderer {

    @Implementation
    protected void nativeDrawFrame(long deltaMillis) {
        Engine.record("nativeDrawFrame", deltaMillis);
    }

    @Implementation
    protected void nativeSurfaceChanged(long w, long h) {
        Engine.record("nativeSurfaceChanged", w, h);
    }

    @Implementation
    protected void nativeSurfaceCreated() {
        Engine.record("nativeSurfaceCreated");
    }

    @Implementation
    protected void nativePassTouch(float x, float y, int index, int action) {
        Engine.record("nativePassTouch", x, y, index, action);
    }

    @Implementation
    protected void nativePassAccelerometer(float x, float y, float z) {
        Engine.record("nativePassAccelerometer", x, y, z);
    }

    @Implementation
    protected void nativeSaveState(Bundle map) {
        Engine.record("nativeSaveState", map);
    }

    @Implementation
    protected void nativeRestoreState(Bundle map) {
        Engine.record("nativeRestoreState", map);
    }

    @Implementation
    protected void nativeOnPause() {
        Engine.record("nativeOnPause");
    }

    @Implementation
    protected void nativeOnResume() {
        Engine.record("nativeOnResume");
    }

    @Implementation
    protected void nativeOnDestroy() {
        Engine.record("nativeOnDestroy");
    }

    @Implementation
    protected void nativeSurfaceViewDisplayCutoutApplied(int left, int right, int bottom, int top) {
        Engine.record("nativeSurfaceViewDisplayCutoutApplied", left, right, bottom, top);
    }

    /**
     * Both key handlers here return a fixed false instead of the native engine's answer; GameView
     * queues them on the GL thread and drops the result.
     */
    @Implementation
    protected boolean nativeMenuPressed() {
        Engine.record("nativeMenuPressed");
        return false;
    }

    @Implementation
    protected boolean nativeBackPressed() {
        Engine.record("nativeBackPressed");
        return false;
    }

    @Implementation
    protected void nativeEmulateResolution(int width, int height) {
        Engine.record("nativeEmulateResolution", width, height);
    }

    @Implementation
    protected void nativeResetEmulatedResolution() {
        Engine.record("nativeResetEmulatedResolution");
    }

    @Implementation
    protected void nativeViewCreated(ZJNIManager jniManager, AssetManager assetManager) {
        Engine.record("nativeViewCreated", jniManager, assetManager);
    }
}
