/*
 * Stand-in for the distribution wrapper's SuperStartActivity (not served by any registry this
 * project reaches): the base of the game's secondary activities, with nothing of its own.
 */
package com.buongiorno.wrapper;

import android.app.Activity;

public class SuperStartActivity extends Activity {
}
