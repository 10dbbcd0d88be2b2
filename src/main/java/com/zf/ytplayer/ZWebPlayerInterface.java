package com.zf.ytplayer;

import android.webkit.JavascriptInterface;

/**
 * Exports video playback callback methods to the YouTube HTML player.
 */
public class ZWebPlayerInterface {

    /**
     * Implemented natively and called only on the game's GL thread through
     * ZWebPlayer.runInNativeThread, because page calls arrive on a WebView background thread.
     */
    public static native void onStateChanged(int state);
	public static native void onOpenYoutube();
	public static native void onConnectionError();
	public static native void onClosed();

    /** Player state reported when playback has ended. */
	private static final int WEB_PLAYER_STATE_ENDED = 0;

	/** Handles the hardware "Back" button as a player close. */
    public void onBackPressed() {
        // progress is unused, so the 0 has no meaning.
        onPlayerClose(0);
    }

    /**
     * Closes the player activity and notifies the native code on its thread.
     * @param progress Value passed by the player page; not used.
     */
    @JavascriptInterface
    public void onPlayerClose(int progress) {
        ZWebPlayerActivity.closeInstance();
        ZWebPlayer.runInNativeThread(new Runnable() {
            @Override
            public void run() {
                onClosed();
            }
        });
    }

    /**
     * Callback method that is fired on each player state change.
     * @param state Player state.
     */
	@JavascriptInterface
	public void onPlayerStateChange(final int state) {

		// When playback ends the player closes, but the state is still forwarded to native code.
		if (state == WEB_PLAYER_STATE_ENDED) {
			ZWebPlayerActivity.closeInstance();
		}

		ZWebPlayer.runInNativeThread(new Runnable() {
			@Override
			public void run() {
				onStateChanged(state);
			}
		});
	}

}
