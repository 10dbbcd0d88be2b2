/*
 * Stand-in for the game's native engine (see Engine): ZPushes's native methods, recorded.
 */
package engine;

import com.zf.pushes.ZPushes;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZPushes.class, isInAndroidSdk = false)
public class ShadowZPushes {

    @Implementation
    protected static void pushRegIdReceived(String regId) {
        Engine.record("pushRegIdReceived", regId);
    }

    @Implementation
    protected static void remoteNotificationReceived(boolean queueEvent) {
        Engine.record("remoteNotificationReceived", queueEvent);
    }
}
