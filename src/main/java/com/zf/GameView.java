package com.zf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.ytplayer.ZWebPlayer;
import com.zf3.core.GameContext;
import com.zf3.threads.GameThreadRunner;

/**
 * The GL view the game draws in. It creates the services the engine calls and puts each into
 * jniManager under its name, registers the activity, the layout and the thread runner in
 * GameContext, and passes lifecycle, key, touch and sensor input on to the renderer, whose native
 * calls run on the GL thread.
 */
public class GameView extends GLSurfaceView {
	private static final String PREFERENCES_NAME = "game";

	/** Set by the subclass before it calls setRenderer. */
	public ZRenderer renderer;
	public ZJNIManager jniManager = new ZJNIManager();

	protected final FragmentActivity activity;
	private final Preferences preferences;
	private final ZSoundPlayer soundPlayer;
	private final ZAnalytics analytics;
	private final ZEventDispatcher eventDispatcher;
	private final LifecycleCallbacks[] lifecycleCallbacks;
	private final CallStateListener callStateListener;
	/** True from onResume to onPause. */
	private boolean active = false;

	public GameView(FragmentActivity activity, RelativeLayout parent) {
		super(activity);
		this.activity = activity;
		setEGLContextClientVersion(2);
		setFocusableInTouchMode(true);

		GameContext gameContext = GameContext.getInstance();
		gameContext.setActivity(activity);
		gameContext.put(RelativeLayout.class, parent);
		gameContext.put(GameThreadRunner.class, new GameThreadRunner(this, activity));

		ZSystemInfo systemInfo = new ZSystemInfo(activity);
		preferences = new Preferences(activity, PREFERENCES_NAME);
		soundPlayer = new ZSoundPlayer(activity.getAssets());
		analytics = new ZAnalytics(activity, systemInfo, preferences);
		eventDispatcher = new ZEventDispatcher(activity);
		lifecycleCallbacks = new LifecycleCallbacks[] { new ZPushes(), analytics };

		jniManager.put("activities", new ZActivities(activity));
		jniManager.put("soundPlayer", soundPlayer);
		jniManager.put("resourceLoader", new ZResourceLoader());
		jniManager.put("urlLoader", new ZURLLoader());
		jniManager.put("preferences", preferences);
		jniManager.put("systemInfo", systemInfo);
		jniManager.put("analytics", analytics);
		jniManager.put("videoPlayer", new ZVideoPlayer(activity));
		jniManager.put("webPlayer", new ZWebPlayer(activity));
		jniManager.put("reviewRequest", new ZReviewRequest(activity, this));
		jniManager.put("eventDispatcher", eventDispatcher);
		jniManager.put("localPushes", new ZPushesLocalScheduler(activity));

		callStateListener = new CallStateListener(this, soundPlayer);
		telephony().listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void destroy() {
		telephony().listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnDestroy();
			}
		});
		soundPlayer.stopAllSounds();
		for (LifecycleCallbacks callbacks : lifecycleCallbacks) {
			callbacks.zOnDestroy();
		}
	}

	/** Waits for the queued preference writes and commits them. */
	public void flushSaves() {
		preferences.awaitPending();
		preferences.commit();
	}

	@Override
	public void onPause() {
		active = false;
		pauseGame();
		soundPlayer.suspend();
		for (LifecycleCallbacks callbacks : lifecycleCallbacks) {
			callbacks.zOnPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		active = true;
		resumeGame();
		soundPlayer.resume();
		for (LifecycleCallbacks callbacks : lifecycleCallbacks) {
			callbacks.zOnResume();
		}
	}

	private void pauseGame() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnPause();
			}
		});
	}

	private void resumeGame() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}

	/** Pauses the game during a phone call, unless the activity is already paused. */
	public void pauseIfActive() {
		if (active) {
			pauseGame();
		}
	}

	public void resumeIfActive() {
		if (active) {
			resumeGame();
		}
	}

	public void onStart() {
		analytics.onStart();
	}

	public void onStop() {
		analytics.onStop();
	}

	/** Called when the activity comes back from stopped; nothing more to do here. */
	public void onStartHook() {
	}

	public void onBackPressed() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeBackPressed();
			}
		});
	}

	public void onMenuPressed() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeMenuPressed();
			}
		});
	}

	/** The activity has read the intent's push and code already; nothing more to do here. */
	public void onNewIntent(Intent intent) {
	}

	/** The activity has told the engine of a finished video already; nothing more to do here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}

	public void restoreState(Bundle savedState) {
		renderer.nativeRestoreState(savedState);
	}

	public void onSensorChanged(SensorEvent event, int rotation) {
		renderer.onSensorChanged(event, rotation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	/** The activity resolves each intent's code itself and hands it on through addEvent. */
	public void setIntentInterpreter(IntentCodeResolver intentInterpreter) {
	}

	/** Hands an intent's code to the event dispatcher, where the engine reads it. */
	public void addEvent(int code) {
		eventDispatcher.addEvent(code);
	}
}
