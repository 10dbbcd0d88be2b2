/*
 * Stand-in for the game's native engine (see Engine): WidgetIntentInterpreter's native methods, recorded.
 */
package engine;

import com.zaldelix.ctrm.WidgetIntentInterpreter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WidgetIntentInterpreter.class, isInAndroidSdk = false)
public class ShadowWidgetIntentInterpreter {

    /** Gives back the notification type as its code. */
    @Implementation
    protected int getCodeForNotification(int notificationType) {
        Engine.record("getCodeForNotification", notificationType);
        return notificationType;
    }
}
