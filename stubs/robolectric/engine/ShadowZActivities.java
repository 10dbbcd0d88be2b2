/*
 * Stand-in for the game's native engine (see Engine): ZActivities's native methods, recorded.
 */
package engine;

import com.zf.ZActivities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZActivities.class, isInAndroidSdk = false)
public class ShadowZActivities {

    /** Accepts every edit. */
    @Implementation
    protected boolean nativeShouldChangeText(String oldString, String newString, int dstart, int lengthBefore) {
        Engine.record("nativeShouldChangeText", oldString, newString, dstart, lengthBefore);
        return true;
    }

    @Implementation
    protected void systemOKCancelPopupFinished(boolean okPressed) {
        Engine.record("systemOKCancelPopupFinished", okPressed);
    }

    @Implementation
    protected void systemTextPopupCancelled() {
        Engine.record("systemTextPopupCancelled");
    }

    @Implementation
    protected void systemTextPopupFinished(String text) {
        Engine.record("systemTextPopupFinished", text);
    }

    @Implementation
    protected void systemPopupCanceled() {
        Engine.record("systemPopupCanceled");
    }
}
