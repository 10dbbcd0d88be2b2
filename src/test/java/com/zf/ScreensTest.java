/*
 * Robolectric tests that drive the game's review dialog, video player, web player and network
 * manager through a launched game activity, and check what each reports back to the engine. Each
 * test calls launch() first and fetches a service by name. It then takes the intent that service
 * started and builds the target activity from that same intent with an ActivityController, so the
 * activity can be run down with pause, stop and destroy. Engine calls are read back by name, and
 * Robolectric shadows supply the taps, completions and load errors.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.zaldelix.ctrm.R;
import com.zf.ytplayer.ZWebPlayer;
import com.zf.ytplayer.ZWebPlayerActivity;
import com.zf.ytplayer.ZWebPlayerInterface;
import com.zf3.network.AndroidNetworkManager;
import com.zf3.network.WebViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Uses launch, service, idle, nextStarted, engine and the activity and controller fields from its
 * GameTest base.
 */
public class ScreensTest extends GameTest {

    @Test
    public void theReviewRequestReportsEachAnswer() {
        launch();
        ZReviewRequest review = service("reviewRequest");
        // The two arrays run in parallel: answer i must produce the engine callbacks in
        // expected[i]. A 0 in buttons means cancelling the dialog instead of pressing a button.
        // The positive button reports both pressedYes and pressedDontAsk, and a cancel reports the
        // same as the neutral button.
        String[] expected = { "pressedYes pressedDontAsk", "pressedRemindMeLater", "pressedDontAsk", "pressedRemindMeLater" };
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, 0 };
        for (int i = 0; i < buttons.length; i++) {
            // The engine log is cleared each round so only this answer's callbacks are counted.
            engine.Engine.clear();
            review.showReviewRequest("Rate", "Like it?", "Later", "Yes", "No");
            // Pending work is run so the dialog is showing before the latest one is fetched.
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (buttons[i] == 0) {
                dialog.cancel();
            } else {
                dialog.getButton(buttons[i]).performClick();
            }
            idle();
            StringBuilder calls = new StringBuilder();
            // Names are checked in this fixed order, so the joined string does not depend on the
            // order the callbacks fired. A yes press gives "pressedYes pressedDontAsk" whichever
            // of the two came first.
            for (String name : new String[] { "pressedYes", "pressedDontAsk", "pressedRemindMeLater" }) {
                if (!engine.Engine.calls(name).isEmpty()) {
                    calls.append(calls.length() == 0 ? "" : " ").append(name);
                }
            }
            assertEquals(expected[i], calls.toString());
        }
    }

    @Test
    public void aVideoPlaysFromItsRawResourceAndClosesBackToTheEngine() {
        launch();
        ZVideoPlayer player = service("videoPlayer");
        // The two true flags travel as the mute and saveAspect extras.
        player.playVideo("intro.mp4", true, true);
        Intent intent = nextStarted();
        assertEquals(ZVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("mute", false));
        assertTrue(intent.getBooleanExtra("saveAspect", false));

        // Each way of ending playback is tried on a fresh activity built from the same intent.
        String[] ways = { "completion", "touch", "back" };
        for (String way : ways) {
            ActivityController<ZVideoActivity> video = Robolectric.buildActivity(ZVideoActivity.class, intent).setup();
            ZVideoView view = video.get().findViewById(R.id.video_player);
            // The file name loses its extension and is resolved as a raw resource of the app's
            // package, so intro.mp4 becomes the raw/intro URI.
            assertEquals("android.resource://com.zaldelix.ctrm/raw/intro", shadowOf(view).getVideoURIString());
            if (way.equals("completion")) {
                shadowOf(view).getOnCompletionListener().onCompletion(null);
            } else if (way.equals("touch")) {
                long now = SystemClock.uptimeMillis();
                // A single ACTION_DOWN is enough to close the video; no ACTION_UP is sent.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            } else {
                video.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(way, video.get().isFinishing());
            // Each activity is run down before the next one is built.
            video.pause().stop().destroy();
        }

        // The engine hears nativePlaybackFinished when the game activity receives the video's
        // result, not when the video activity finishes. Three finishes give one report because
        // only this one result is delivered.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, engine("nativePlaybackFinished").size());
    }

    @Test
    public void theWebPlayerShowsThePageAndReportsToTheEngine() {
        launch();
        ZWebPlayer player = service("webPlayer");
        player.playVideo("https://example.com/player?v=1");
        Intent intent = nextStarted();
        assertEquals(ZWebPlayerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ZWebPlayerActivity> web = Robolectric.buildActivity(ZWebPlayerActivity.class, intent).setup();
        WebView view = web.get().findViewById(R.id.web_player);
        assertEquals("https://example.com/player?v=1", shadowOf(view).getLastLoadedUrl());
        // The page reaches the player through an object registered under the JavaScript name
        // "Android"; the test calls it directly, as the page would.
        ZWebPlayerInterface page = (ZWebPlayerInterface) shadowOf(view).getJavascriptInterface("Android");

        // State 1 is forwarded without closing the player. State 0 closes it and is forwarded too,
        // which gives two onStateChanged calls.
        page.onPlayerStateChange(1);
        assertEquals(Arrays.<Object>asList(1), engine("onStateChanged").get(0).args);
        assertFalse(web.get().isFinishing());
        page.onPlayerStateChange(0);
        assertTrue(web.get().isFinishing());
        assertEquals(2, engine("onStateChanged").size());
        web.pause().stop().destroy();

        // A sub-resource's load error leaves the player open; the page's own closes it and tells
        // the engine on the game's thread.
        web = Robolectric.buildActivity(ZWebPlayerActivity.class, intent).setup();
        view = web.get().findViewById(R.id.web_player);
        // The error code and description are fixed; whether the request is for the main frame
        // alone decides the outcome.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "no host"; }
        };
        boolean[] mainFrame = { false };
        // A dynamic proxy implements WebResourceRequest. getUrl returns the player URL and every
        // other method returns the mainFrame flag, so setting mainFrame[0] turns the same request
        // from a sub-resource into the page itself.
        WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://example.com/player?v=1") : mainFrame[0]);
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        assertFalse(web.get().isFinishing());
        mainFrame[0] = true;
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        assertTrue(web.get().isFinishing());
        assertEquals(1, engine("onConnectionError").size());
        // Each recorded call keeps the name of the thread the engine was called on.
        assertEquals("GLThread", engine("onConnectionError").get(0).thread);
        web.pause().stop().destroy();

        // Back and the page's close both close it and report onClosed.
        web = Robolectric.buildActivity(ZWebPlayerActivity.class, intent).setup();
        web.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.get().isFinishing());
        assertEquals(1, engine("onClosed").size());
        web.pause().stop().destroy();

        web = Robolectric.buildActivity(ZWebPlayerActivity.class, intent).setup();
        // stopVideo on the service closes the player activity that is already open.
        player.stopVideo();
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
    }

    @Test
    public void theNetworkManagerOpensPagesInItsWebViewOrAViewer() {
        launch();
        AndroidNetworkManager network = new AndroidNetworkManager();
        // openInWebView reports true and starts WebViewActivity with the URL.
        assertTrue(network.openInWebView("https://example.com/news"));
        Intent intent = nextStarted();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The WebView is the activity's whole content view.
        WebView view = (WebView) shadowOf(page.get()).getContentView();
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
        // A link followed inside the page is overridden, so the WebView does not load it itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/other"));
        // Pausing the page finishes it, so it does not stay behind once the screen is left.
        page.pause();
        assertTrue(page.get().isFinishing());
        page.stop().destroy();

        // While no activity can view a market URI, openUrl returns false and starts nothing.
        assertFalse(network.openUrl("market://details?id=game"));
        // Registering an activity with a VIEW filter for the market scheme in the DEFAULT category
        // makes the URI resolvable. After that, openUrl returns true and starts an intent carrying
        // the URI.
        ComponentName store = new ComponentName("org.store", "org.store.Details");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertTrue(network.openUrl("market://details?id=game"));
        assertEquals(Uri.parse("market://details?id=game"), nextStarted().getData());
    }
}
