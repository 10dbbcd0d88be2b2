/*
 * Stand-in for the game's native engine (see Engine): LowMemoryListener's native methods, recorded.
 */
package engine;

import com.zf3.memory.LowMemoryListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LowMemoryListener.class, isInAndroidSdk = false)
public class ShadowLowMemoryListener {

    @Implementation
    protected void onMemoryWarning(long nativePointer, int level) {
        Engine.record("onMemoryWarning", nativePointer, level);
    }
}
