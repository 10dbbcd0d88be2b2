/*
 * Stand-in for the game's native engine (see Engine): ZURLLoader's native methods, recorded.
 */
package engine;

import com.zf.ZURLLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ZURLLoader.class, isInAndroidSdk = false)
public class ShadowZURLLoader {

    @Implementation
    protected void nativeAsyncLoadFinished(byte[] resultData, int id, int code) {
        Engine.record("nativeAsyncLoadFinished", resultData == null ? null : new String(resultData), id, code);
    }
}
