/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX, not served by the registries
 * this project reaches). The game uses no fragments, so the plain platform Activity is enough.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
