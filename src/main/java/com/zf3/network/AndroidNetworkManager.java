/*
 * Opens URLs for native code, either in the app's own WebViewActivity or in whatever activity
 * handles a VIEW intent, and reports a fixed network type of -1. Each open first asks the package
 * manager whether any activity matches the intent and returns false without starting anything if
 * none does.
 */
package com.zf3.network;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.buongiorno.wrapper.StartActivity;
import com.zf3.core.GameContext;

public class AndroidNetworkManager {
    private boolean canResolveIntent(Intent intent) {
        Activity activity = GameContext.getInstance().getActivity();
        // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category, as
        // startActivity requires.
        return activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public int networkType() {
        return -1;
    }

    public boolean openInWebView(String url) {
        Intent intent = new Intent(GameContext.getInstance().getContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        if (!canResolveIntent(intent)) {
            return false;
        }
        StartActivity.startActivity(GameContext.getInstance().getActivity(), intent);
        return true;
    }

    public boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        if (!canResolveIntent(intent)) {
            return false;
        }
        StartActivity.startActivity(GameContext.getInstance().getActivity(), intent);
        return true;
    }
}
