/*
 * Stand-in for the game's native engine (see Engine): ZReviewRequest's native methods, recorded.
 */
package engine;

import com.zf.ZReviewRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Presses are only recorded by name; no native code runs.
 */
@Implements(value = ZReviewRequest.class, isInAndroidSdk = false)
public class ShadowZReviewRequest {

    @Implementation
    protected void pressedYes() {
        Engine.record("pressedYes");
    }

    @Implementation
    protected void pressedDontAsk() {
        Engine.record("pressedDontAsk");
    }

    @Implementation
    protected void pressedRemindMeLater() {
        Engine.record("pressedRemindMeLater");
    }
}
