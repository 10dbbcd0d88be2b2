/*
 * Stand-in for the distribution wrapper's Utils (not served by any registry this project reaches):
 * exit ends the application's process the Android way.
 */
package com.buongiorno.wrapper.util;

import android.os.Process;

public class Utils {

    public static void exit(int code) {
        Process.killProcess(Process.myPid());
    }
}
