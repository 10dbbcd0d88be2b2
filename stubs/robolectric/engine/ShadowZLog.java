/*
 * Stand-in for the game's native engine (see Engine): ZLog's native methods, recorded.
 */
package engine;

import com.zf3.core.ZLog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZLog.class, isInAndroidSdk = false)
public class ShadowZLog {

    @Implementation
    protected static void logDebug(String tag, String message) {
        Engine.record("logDebug", tag, message);
    }

    @Implementation
    protected static void logError(String tag, String message) {
        Engine.record("logError", tag, message);
    }

    @Implementation
    protected static void logVerbose(String tag, String message) {
        Engine.record("logVerbose", tag, message);
    }

    @Implementation
    protected static void logWarning(String tag, String message) {
        Engine.record("logWarning", tag, message);
    }
}
