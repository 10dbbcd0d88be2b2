/*
 * Lets a concrete interstitial ad source report close, show, press and error events to native
 * code. Each protected callback wraps its native call in a Runnable, and sendCallback posts that
 * Runnable to the game thread.
 */
package com.ixvotix.core.adsource;

import com.zf3.core.GameContext;
import com.zf3.core.ZLog;
import com.zf3.threads.GameThreadRunner;

public abstract class AndroidAbstractInterstitialAdSource {
	private static final String TAG = "AndroidAdSource";
	/**
	 * Native pointer passed to every native callback. It is read when the posted Runnable runs,
	 * not when it is queued, and stays 0 until setDelegate is called.
	 */
	private long m_delegate = 0;

	public void setDelegate(long ptr) {
		this.m_delegate = ptr;
	}

	public abstract boolean isReady();
	public abstract void dealloc();
	public abstract void cache();
	public abstract void show();

	private native void onWasClosedNative(long ptr, boolean rewardGranted);
	private native void onWillBeShownNative(long ptr);
	private native void onWasPressedNative(long ptr);
	private native void onErrorNative(long ptr);

	protected void onWasClosed(final boolean rewardGranted) {
		sendCallback(new Runnable() {
			public void run()
			{
				onWasClosedNative(m_delegate, rewardGranted);
			}
		});
	}

	protected void onWillBeShown() {
		sendCallback(new Runnable() {
			public void run()
			{
				onWillBeShownNative(m_delegate);
			}
		});
	}

	protected void onWasPressed() {
		sendCallback(new Runnable() {
			public void run()
			{
				onWasPressedNative(m_delegate);
			}
		});
	}

	protected void onError() {
		sendCallback(new Runnable() {
			public void run()
			{
				onErrorNative(m_delegate);
			}
		});
	}

	/**
	 * Looks the runner up again on every call. If none is registered, the error is logged and the
	 * callback is dropped; it is never run inline.
	 */
	private void sendCallback(Runnable callback) {
		final GameThreadRunner threadRunner = GameContext.getInstance().get(GameThreadRunner.class);
		if (threadRunner == null) {
			ZLog.error(TAG, "Thread manager is absent! Can't send callbacks.");
		} else {
			threadRunner.runOnGameThread(callback);
		}
	}
}
