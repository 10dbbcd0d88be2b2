/*
 * Shows a fullscreen WebView that loads the URL from the "webViewUrl" extra and exposes a
 * ZWebPlayerInterface to the page as the JavaScript object "Android". The static instance keeps at
 * most one player open: onCreate finishes any earlier one, closeInstance finishes and forgets the
 * current one, and onDestroy clears the reference only if it still points to itself. A main-frame
 * load error, the Back key or a page callback closes the player and tells native code through
 * ZWebPlayer.runInNativeThread. Fullscreen is re-applied from pendingRunnable whenever the system
 * bars reappear or the window regains focus.
 */
package com.zf.ytplayer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.buongiorno.wrapper.SuperStartActivity;
import com.zaldelix.ctrm.R;
import com.zf.ZActivities;
import com.zf.util.AppLogger;

/**
 * Video playback activity, based on YouTube HTML player.
 */
public class ZWebPlayerActivity extends SuperStartActivity {
	
	/**
	 * Created in onCreate; onPause and onResume use it directly, so they rely on onCreate having
	 * finished.
	 */
	private WebView webView = null;
	public static final Class<?> activityClass = ZWebPlayerActivity.class;
	/**
	 * The Runnable returned by ZActivities.makeFullScreen, run again to restore fullscreen mode.
	 */
	private Runnable pendingRunnable = null;
	/**
	 * The one live player, which closeInstance can reach from any caller.
	 */
	private static ZWebPlayerActivity instance = null;
    private ZWebPlayerInterface playerInterface= null;
	/** Tells native code of a connection error; it runs on the game's GL thread. */
	private final Runnable connectionError = new Runnable() {
		@Override
		public void run() {
			ZWebPlayerInterface.onConnectionError();
		}
	};

    /** Switches to fullscreen mode. */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void enterFullScreen() {
        pendingRunnable = ZActivities.makeFullScreen(this);
	}

    /** Closes current playback activity. */
	public static void closeInstance() {
		
		// finish() is asynchronous, so the reference is cleared here at once. When the finished
		// activity later reaches onDestroy, it sees another or no instance and leaves the field
		// alone.
		if (instance != null) {
			instance.finish();
		}
		
		instance = null;
	}

    /** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so any older player is finished before this one registers
		// itself.
		if (instance != this) {
			closeInstance();
		}
		
		instance = this;
		
		super.onCreate(savedInstanceState);
		
		// The window flags and the no-title feature are set before setContentView, because a
		// window feature must be requested before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		enterFullScreen();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {    
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Only an exact SYSTEM_UI_FLAG_VISIBLE value, meaning the bars have come back,
					// re-applies fullscreen.
					if ((visibility == View.SYSTEM_UI_FLAG_VISIBLE) && pendingRunnable != null) {
						pendingRunnable.run();
					}
				}
			});
		}

        playerInterface = new ZWebPlayerInterface();
		
		View view = View.inflate(this, R.layout.web_view, null);
		webView = view.findViewById(R.id.web_player);

        // closes player if connection error occurs
        webView.setWebViewClient(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ?  new WebViewClient() {

                    // API 23+ reports errors through the request-based callback, and older devices
                    // use the deprecated one. Both notify native code on its thread and then close
                    // the player. The request-based one is also told of sub-resources, whose errors
                    // leave the page playing.
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        AppLogger.info("ZWebPLayerActivity", "error code2:" + error.getDescription());

                        super.onReceivedError(view, request, error);
                        if (!request.isForMainFrame()) {
                            return;
                        }
                        ZWebPlayer.runInNativeThread(connectionError);
                        ZWebPlayerActivity.closeInstance();
                    }

                } :  new WebViewClient() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        AppLogger.info("ZWebPLayerActivity", "error code:" + errorCode);

                        super.onReceivedError(view, errorCode, description, failingUrl);
                        ZWebPlayer.runInNativeThread(connectionError);
                        ZWebPlayerActivity.closeInstance();
                    }

                }

        );

		// JavaScript is needed both for the player page and for the "Android" bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled( false );
		webView.setBackgroundColor(Color.TRANSPARENT);

		setContentView(view);

		String webViewUrl = getIntent().getStringExtra("webViewUrl");
		// Registered before loadUrl, so the page can reach "Android" from its first load.
		webView.addJavascriptInterface(playerInterface, "Android");
		webView.loadUrl(webViewUrl);
	}
	
	@Override
	public void onDestroy() {

		// Clears state and loads a blank page to stop playback before destroying the WebView.
		if (webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.destroy();
		}

		// Clears the reference only if it still points here, so a newer player created before this
		// one is destroyed keeps its registration.
		if (ZWebPlayerActivity.instance == this) {
			ZWebPlayerActivity.instance = null;
		}
		
		super.onDestroy();
	}

    /** Closes activity if hardware "Back" button is pressed. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// onBackPressed reports the close to native code. Returning true consumes the key, so
			// the default Back handling does not also run.
			playerInterface.onBackPressed();
			finish();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

    /** {@inheritDoc} */
	@Override
	public void onPause() {
		super.onPause();
		// Pauses and resumes the WebView together with the activity.
		webView.onPause();
	}

    /** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
	
	@Override
	public boolean onSearchRequested(){
		// Returning false keeps the search UI from opening over the player.
		return false;
	}

    /** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applies fullscreen whenever the window regains focus, such as after returning to the
		// app.
		if (hasFocus && pendingRunnable != null) {
			pendingRunnable.run();

		}
	}

	
}
