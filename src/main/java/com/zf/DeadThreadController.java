/*
 * Acts as an uncaught-exception handler that logs a dying thread's exception and then looks for a
 * registered recovery to run. Handlers are keyed by substrings that are matched against each stack
 * frame's class name or method name.
 */
package com.zf;

import com.zf.util.AppLogger;

import java.util.Map;
import java.util.TreeMap;

public class DeadThreadController implements Thread.UncaughtExceptionHandler {
    
    public static interface Recovery {
        
        void recover();
    }
    
    /**
     * The TreeMap walks keys in sorted order, so when several keys match the same frame, the
     * alphabetically first one wins.
     */
    public Map<String, Recovery> handlers = new TreeMap<String, Recovery>();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLogger.log("ZDeadThreadController", "Thread " + thread.getName() + " died, exception was: ");
        ex.printStackTrace();
        AppLogger.log("ZDeadThreadController", "Trying to handling exception");
        
        // Frames are checked from the innermost outward. The first matching frame picks the
        // handler, and only that one recover() runs. If nothing matches, the method returns after
        // logging.
        for(StackTraceElement el : ex.getStackTrace()) {
           for(String handler : handlers.keySet()) {
               if(el.getClassName().contains(handler) || el.getMethodName().contains(handler)) {
                   // a registered handler matches this frame, let it recover
                   AppLogger.log("ZDeadThreadController", "Handle found! I hope, we will not die!");
                   handlers.get(handler).recover();
                   return;
               }
           }
        }
    }

}
