/*
 * Stand-in for the device's memory as Debug reports it, which Robolectric leaves at zero: the
 * native heap's size is what the host sets.
 */
package host;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Debug.class)
public class ShadowDebug extends org.robolectric.shadows.ShadowDebug {
    private static long nativeHeapSize = 0;

    @Implementation
    protected static long getNativeHeapSize() {
        return nativeHeapSize;
    }

    public static void setNativeHeapSize(long size) {
        nativeHeapSize = size;
    }
}
