/*
 * Stand-in for the game's native engine (see Engine): ZVideoActivity's native methods, recorded.
 */
package engine;

import com.zf.ZVideoActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZVideoActivity.class, isInAndroidSdk = false)
public class ShadowZVideoActivity extends ShadowActivity {

    @Implementation
    protected static void nativePlaybackFinished() {
        Engine.record("nativePlaybackFinished");
    }
}
