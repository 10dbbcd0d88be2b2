/*
 * Stand-in for the game's native engine (see Engine): AndroidAbstractInterstitialAdSource's native methods, recorded.
 */
package engine;

import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidAbstractInterstitialAdSource.class, isInAndroidSdk = false)
public class ShadowAndroidAbstractInterstitialAdSource {

    @Implementation
    protected void onWasClosedNative(long ptr, boolean rewardGranted) {
        Engine.record("onWasClosedNative", ptr, rewardGranted);
    }

    @Implementation
    protected void onWillBeShownNative(long ptr) {
        Engine.record("onWillBeShownNative", ptr);
    }

    @Implementation
    protected void onWasPressedNative(long ptr) {
        Engine.record("onWasPressedNative", ptr);
    }

    @Implementation
    protected void onErrorNative(long ptr) {
        Engine.record("onErrorNative", ptr);
    }
}
