/*
 * Stand-in for the game's native engine (see Engine): the stand-in banner's native click, recorded.
 */
package engine;

import com.ixvotix.ads.StandInBanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = StandInBanner.class, isInAndroidSdk = false)
public class ShadowStandInBanner {

    @Implementation
    protected void nativeOnClick() {
        Engine.record("nativeOnClick");
    }
}
