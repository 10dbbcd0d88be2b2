/*
 * Answers file and asset queries for native code using the application context held by
 * GameContext. Asset, cache and files lookups need that context and return false or null until it
 * has been set, while fileExists checks a plain filesystem path and works without it.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.zf3.core.GameContext;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem {
    public boolean assetExists(String path) {
        Context context = GameContext.getInstance().getContext();
        if (context == null) {
            return false;
        } else {
            AssetManager assetManager = context.getAssets();
            try {
                // Existence is tested by opening and closing the asset; any IOException counts as
                // absent.
                assetManager.open(path).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    public Object assetManager() {
        Context context = GameContext.getInstance().getContext();
        return (context == null) ? null : context.getAssets();
    }

    public String cachesDirectory() {
        Context context = GameContext.getInstance().getContext();
        // Returns the absolute path as a string, or null when no context is set yet.
        return (context == null) ? null : context.getCacheDir().getAbsolutePath();
    }

    /**
     * Relative paths resolve against the process working directory, not the app's files directory.
     */
    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public String filesDirectory() {
        Context context = GameContext.getInstance().getContext();
        return (context == null) ? null : context.getFilesDir().getAbsolutePath();
    }
}
