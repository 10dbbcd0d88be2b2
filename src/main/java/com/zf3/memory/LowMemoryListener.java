/*
 * Turns system memory callbacks and on-demand checks into severity levels 0 to 3 and forwards them
 * to a native object identified by a pointer. onTrimMemory and onLowMemory map trim levels,
 * checkMemoryConsumption maps the native heap's share of total device memory, and both paths post
 * the native call onto the game thread through the GameThreadRunner found in GameContext.
 * invalidate zeroes the pointer and unregisters the callbacks, after which warnings are logged and
 * dropped.
 */
package com.zf3.memory;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;

import com.zf3.core.GameContext;
import com.zf3.core.ZLog;
import com.zf3.threads.GameThreadRunner;

public class LowMemoryListener implements ComponentCallbacks2 {
    /**
     * Registers for system callbacks only when GameContext already has a context; otherwise only
     * checkMemoryConsumption can raise warnings.
     */
    public LowMemoryListener(long nativePointer) {
        this.nativePointer = nativePointer;
        Context context = GameContext.getInstance().getContext();
        if (context != null) {
            context.registerComponentCallbacks(this);
        } else {
            ZLog.error("Memory", "Can't pass memory warnings - global context is absent.");
        }
    }

    // Warning severity from the native heap's share of total memory.
    private int levelFromRatio(double ratio) {
        // Thresholds are strict: a ratio of 0.3 (300 MB native heap of 1000 MB) gives 1, exactly
        // 0.5 gives 2, and 0.25 or less gives 0.
        if (ratio > 0.5d) {
            return 3;
        }
        if (ratio > 0.4d) {
            return 2;
        }
        return ratio > 0.25d ? 1 : 0;
    }

    // Maps ComponentCallbacks2 trim levels to warning severity, -1 for unknown levels.
    private int levelFromTrimMemory(int trimLevel) {
        if (trimLevel == TRIM_MEMORY_RUNNING_MODERATE) {
            return 1;
        }
        if (trimLevel == TRIM_MEMORY_RUNNING_LOW) {
            return 2;
        }
        if (trimLevel == TRIM_MEMORY_RUNNING_CRITICAL) {
            return 3;
        }
        // UI_HIDDEN gives 0, while BACKGROUND, MODERATE and COMPLETE give 1, 2 and 3, matching the
        // RUNNING_ levels above.
        if (trimLevel != TRIM_MEMORY_UI_HIDDEN) {
            if (trimLevel == TRIM_MEMORY_BACKGROUND) {
                return 1;
            }
            if (trimLevel != TRIM_MEMORY_MODERATE) {
                return trimLevel != TRIM_MEMORY_COMPLETE ? -1 : 3;
            }
            return 2;
        }
        return 0;
    }

    private double memoryUsageRatio() {
        String error;
        // MemoryInfo.totalMem exists only from API 16, so older devices report a ratio of 0 and
        // never warn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 0.0d;
        }
        Activity activity = GameContext.getInstance().getActivity();
        if (activity == null) {
            error = "Can't check memory status - game activity is absent.";
        } else {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                error = "Can't check memory status - `ActivityManager` is null.";
            } else {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long nativeHeapSize = Debug.getNativeHeapSize();
                long totalMem = memoryInfo.totalMem;
                // Guards the division; every failure path logs and returns 0, which
                // checkMemoryConsumption treats as no warning.
                if (totalMem == 0) {
                    error = "Can't check memory status - total memory size can't be 0.";
                } else {
                    return (double) nativeHeapSize / totalMem;
                }
            }
        }
        ZLog.error("Memory", error);
        return 0.0d;
    }

    private native void onMemoryWarning(long nativePointer, int level);

    private void dispatchMemoryWarning(final int level) {
        // A zero pointer marks a listener that invalidate has already detached.
        if (this.nativePointer == 0) {
            ZLog.warning("Memory", "Received a memory warning, but listener is already dead.");
            return;
        }
        GameThreadRunner gameThreadRunner = GameContext.getInstance().get(GameThreadRunner.class);
        if (gameThreadRunner == null) {
            ZLog.error("Memory", "Can't pass memory warning - thread manager is absent or dead.");
        } else {
            // The native callback runs on the game thread, not on the thread that delivered the
            // warning.
            gameThreadRunner.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    onMemoryWarning(nativePointer, level);
                }
            });
        }
    }

    public void checkMemoryConsumption() {
        int level = levelFromRatio(memoryUsageRatio());
        // Level 0 is dropped here, whereas onTrimMemory dispatches every mapped level, including 0
        // and -1.
        if (level != 0) {
            dispatchMemoryWarning(level);
        }
    }

    public void invalidate() {
        this.nativePointer = 0;
        Context context = GameContext.getInstance().getContext();
        if (context != null) {
            context.unregisterComponentCallbacks(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
        // Treated as TRIM_MEMORY_COMPLETE, which gives severity 3.
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level) {
        dispatchMemoryWarning(levelFromTrimMemory(level));
    }

    private long nativePointer = 0;
}
