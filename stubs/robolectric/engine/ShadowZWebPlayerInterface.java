/*
 * Stand-in for the game's native engine (see Engine): ZWebPlayerInterface's native methods, recorded.
 */
package engine;

import com.zf.ytplayer.ZWebPlayerInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Callbacks are only recorded by name and state; no native code runs.
 */
@Implements(value = ZWebPlayerInterface.class, isInAndroidSdk = false)
public class ShadowZWebPlayerInterface {

    @Implementation
    protected static void onStateChanged(int state) {
        Engine.record("onStateChanged", state);
    }

    @Implementation
    protected static void onOpenYoutube() {
        Engine.record("onOpenYoutube");
    }

    @Implementation
    protected static void onConnectionError() {
        Engine.record("onConnectionError");
    }

    @Implementation
    protected static void onClosed() {
        Engine.record("onClosed");
    }
}
