/*
 * Stand-in for the game's native engine (see Engine): HttpWorker's native methods, recorded.
 */
package engine;

import com.zf3.network.HttpWorker;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HttpWorker.class, isInAndroidSdk = false)
public class ShadowHttpWorker {

    @Implementation
    protected static void onChunk(long handle, byte[] buffer, int length) {
        Engine.record("onChunk", handle, new String(buffer, 0, length));
    }
}
