/*
 * Stand-in for the distribution wrapper's MainApplication (not served by any registry this project
 * reaches): the application base class, with nothing of its own.
 */
package com.buongiorno.wrapper;

import android.app.Application;

public class MainApplication extends Application {
}
