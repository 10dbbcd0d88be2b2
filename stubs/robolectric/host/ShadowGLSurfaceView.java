/*
 * Stand-in for the GL thread and the GPU behind GLSurfaceView, which Robolectric cannot give: one
 * real thread, "GLThread", runs queued events and, when the host asks for a frame, the renderer's
 * surface and draw callbacks, with no GL context behind them.
 */
package host;

import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    private GLSurfaceView.Renderer renderer;
    private boolean surfaceCreated = false;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        glThread.execute(event);
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    /**
     * Draws one frame on the GL thread as Android does, creating and sizing the surface before the
     * first one, and waits for it.
     */
    public void drawFrame(int width, int height) {
        glThread.execute(() -> {
            if (!surfaceCreated) {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
                surfaceCreated = true;
            }
            renderer.onDrawFrame(null);
        });
        idle();
    }

    /** Waits until the GL thread has run everything queued so far. */
    public static void idle() {
        try {
            glThread.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
