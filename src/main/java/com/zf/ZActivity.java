/*
 * Hosts the game's view as one full-screen activity: onCreate builds a RelativeLayout holding the
 * subclass-made GameView, and each lifecycle callback then forwards to that view and posts a
 * matching event on the GameContext event bus. A static flag lets only one instance run per
 * process. A later instance finishes at once and leaves ready false, so its guarded callbacks skip
 * the view. Push extras from the launch intent or a new intent are copied into ZPushes' static
 * fields, and the accelerometer stays registered from onResume to onPause. Immersive mode is
 * applied again when focus returns or the system bars become visible.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.buongiorno.wrapper.util.Utils;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.util.AppLogger;
import com.zf3.core.GameActivityListener;
import com.zf3.core.GameContext;
import com.zf3.core.events.ActivityResultEvent;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.core.events.GameEvent;

import java.util.Map;
import java.util.TreeMap;

abstract public class ZActivity extends FragmentActivity implements SensorEventListener {

	/**
	 * True only in the instance that passed the activityRunning check in onCreate; onStart,
	 * onStop, onPause, onResume, onRestart and onDestroy test it before touching gameView, which a
	 * finished duplicate never creates.
	 */
	protected boolean ready = false;
	/**
	 * A back key-down sets this and the matching key-up clears it, so onKeyUp only forwards a back
	 * press whose key-down reached this activity.
	 */
	private boolean backPressed = false;
	/**
	 * Static, so every instance in the process shares it; set in onCreate and cleared in
	 * onDestroy, both times by the ready instance.
	 */
	protected static boolean activityRunning = false;
	/**
	 * Applies the immersive flags again when run; it stays null below Jelly Bean, which makes
	 * onWindowFocusChanged and scheduleImmersiveRestore do nothing.
	 */
	private Runnable immersiveRunnable = null;

	/**
	 * Override this to create a proper type of GameView
	 */
	abstract protected GameView createGameView(RelativeLayout layout);
	
	public GameView gameView;
	
	/**
	 * Turns an incoming intent into an int code that handlePushIntent adds to gameView's events;
	 * while it is null, no code is added.
	 */
	private IntentCodeResolver intentInterpreter;

	/**
	 * Picks the intent that carries push data. That is the launch intent while it differs from the
	 * given one and still has hasUnhandledPush set; otherwise it is the given intent, if its
	 * isPush extra is true. The chosen intent fills ZPushes' static fields; with none chosen, they
	 * are reset.
	 */
	private void handlePushIntent(Intent intent) {		
		// Example: a launch intent with isPush and hasUnhandledPush both true is handled in
		// onCreate, which clears its flag; a later onNewIntent then sees that flag false and takes
		// the new intent only if the new intent has isPush.
		Intent pushIntent = getIntent();

		// If we've already handled the original intent, process only new intents
		if (pushIntent == intent || !pushIntent.getBooleanExtra("hasUnhandledPush", false)) {
			pushIntent = intent.getBooleanExtra("isPush", false) ? intent : null;
		}
		
		if (pushIntent != null) {
			ZPushes.pushType = pushIntent
					.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
			ZPushes.pushId = pushIntent.getIntExtra("requestCode", -1);
			ZPushes.pushTitle = pushIntent.getStringExtra("title");
			ZPushes.pushMessage = pushIntent.getStringExtra("message");
			
			// Clearing the flag on the handled intent stops later calls from taking its data
			// again, since getIntent() keeps returning it until setIntent replaces it.
			pushIntent.putExtra("hasUnhandledPush", false);
		} else {
			// Defaults: the None ordinal, id -1, and an empty title and message.
			ZPushes.pushType = ZPushes.PushType.None.ordinal();
			ZPushes.pushId = -1;
			ZPushes.pushTitle = "";
			ZPushes.pushMessage = "";
		}
		
		// Runs for every intent passed in, whether or not it held a push.
		if(intentInterpreter != null) {
			int code = intentInterpreter.resolveCode(intent);
			gameView.addEvent(code);
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Results that hosted fragments and registered launchers asked for reach them here.
		super.onActivityResult(requestCode, resultCode, data);
		// request code 0 belongs to the video playback
		if (requestCode == ZVideoPlayer.PLAY_VIDEO_REQUEST) {
			// Playback completion is handed to gameView.queueEvent rather than called on this
			// thread.
			gameView.queueEvent(new Runnable() {
				public void run() {
					ZVideoActivity.nativePlaybackFinished();					
				}
			});
		}
		// gameView receives every result, including the video one; the bus event then carries the
		// same three values to other subscribers.
		gameView.onActivityResult(requestCode, resultCode, data);
		GameContext.getInstance().getEventBus().post(new ActivityResultEvent(requestCode, resultCode, data));
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppLogger.log("ZActivity", "blood-activity");

		// A second instance created while another is live finishes at once without setting ready,
		// so its guarded callbacks do nothing with gameView.
		if (activityRunning) {
			AppLogger.log("ZActivity", "destroing half-blood-activity");
			finish();

		}

		else {

			// Must come before setContentView, because requestWindowFeature on the pre-Jelly Bean
			// path only works before any content is set.
			setupImmersiveMode();
			showAlwaysFinishWarning();
			
			ready = true;
			activityRunning = true;

			RelativeLayout layout = new RelativeLayout(this);
			
			gameView = createGameView(layout);
			
			// Resets gameView's interpreter too, since setIntentInterpreter forwards to gameView
			// once it is non-null.
			clearIntentInterpreter();
			
			layout.addView(gameView);

			// Here getIntent() and the given intent are the same object, so only the isPush extra
			// decides whether push data is taken.
			handlePushIntent(getIntent());
			
			setContentView(layout);
			Window window = getWindow();

			// Keeps the display lit while this window is shown; the next line makes the volume
			// keys adjust the music stream.
			if (window != null)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			GameContext.getInstance().putInstance(new GameActivityListener());
			GameContext.getInstance().getEventBus().post(new GameActivityOnCreateCalled());
			
		}
	}

	@Override
	protected void onDestroy() {
		// Only the instance that finished onCreate clears the static flag, so destroying a
		// finished duplicate leaves the running instance marked live.
		if (ready) {
			activityRunning = false;

			AppLogger.log("ZActivity", "blood-activity destroyed");

			gameView.destroy();
			
			GameContext.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
		}
		// After super.onDestroy, the view's saves are flushed, pending finalizers are run and
		// Utils.exit(0) is called, in that order.
		super.onDestroy();
		if (ready) {
			gameView.flushSaves();

			System.runFinalization();

			Utils.exit(0);
		}
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key-down and acted on at key-up; menu waits for its key-up, and
		// search is swallowed on both, so the framework gets neither.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backPressed = true;
			return true;

		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back key-up without a matching key-down falls through to the default handling.
			if (backPressed) {
				backPressed = false;
				gameView.onBackPressed();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_MENU:
			// Menu reaches the game only on release.
			gameView.onMenuPressed();
			return true;

		case KeyEvent.KEYCODE_SEARCH:
			return true;

		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// handlePushIntent runs before setIntent so that getIntent() there still returns the
		// previous intent, whose hasUnhandledPush flag it checks.
		super.onNewIntent(intent);

		handlePushIntent(intent);

		gameView.onNewIntent(intent);

		setIntent(intent);
		// Posted after the new intent has been stored with setIntent.
		GameContext.getInstance().getEventBus().post(new GameEvent());
	}

	@Override
	public void onPause() {
		// Unregisters the accelerometer so no readings arrive while paused; onResume registers it
		// again.
		if (ready) {
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
			gameView.onPause();
			
			GameContext.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
		}
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (ready) {
			gameView.onStartHook();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// An empty bundle has nothing to restore, so gameView.restoreState is skipped.
		if (savedInstanceState.isEmpty()) {
			return;
		}

		gameView.restoreState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ready) {
			// The accelerometer feeds onSensorChanged while the game runs.
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			gameView.onResume();
			
			GameContext.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onRestoreInstanceState.
		gameView.saveState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening.
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each reading goes to gameView together with the current display rotation.
		gameView.onSensorChanged(event, getWindowManager().getDefaultDisplay()
				.getRotation());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ready) {
			gameView.onStart();
			GameContext.getInstance().getEventBus().post(new GameActivityOnStartCalled());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ready) {
			gameView.onStop();
			GameContext.getInstance().getEventBus().post(new GameActivityOnStopCalled());
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// On regaining focus, the stored flags are applied again, because the system can clear
		// them while another window has focus.
		if (hasFocus) {
			if (immersiveRunnable != null) {
				immersiveRunnable.run();
			}
		}
	}

	/**
	 * Posts immersiveRunnable to the decor view's message queue with a 500 ms delay; does nothing
	 * when it is null.
	 */
	public void scheduleImmersiveRestore() {
		if (immersiveRunnable != null) {

			getWindow().getDecorView().postDelayed(immersiveRunnable, 500);
		}
	}

	/**
	 * On Jelly Bean and later, SYSTEM_UI_FLAG_FULLSCREEN is added to the current flags. KitKat and
	 * later also hide navigation with sticky immersive and lay content out behind both bars. The
	 * result is kept in immersiveRunnable and run once at once.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupImmersiveMode() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int visibility = getWindow().getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_FULLSCREEN;

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// sticky immersive mode
				visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| (visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			}

			final int uiOptions = visibility;

			(immersiveRunnable = new Runnable() {

				@Override
				public void run() {
					getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}
			}).run();

		} else {
			// Below Jelly Bean, title removal and the fullscreen window flag take the place of the
			// flags, and immersiveRunnable stays null.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// make that sure all the sides' of the screen will be used
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Lets content extend into the display cutout along the short edges.
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		// Final copy so the anonymous listener can capture it; it is null below Jelly Bean.
		final Runnable restoreRunnable = immersiveRunnable;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// restore the immersive mode once the system bars become visible again
			getWindow().getDecorView()
					.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {

								@Override
								public void onSystemUiVisibilityChange(
										int visibility) {
									
									// Only the exact value SYSTEM_UI_FLAG_VISIBLE, meaning no
									// flags set, triggers reapplying; any other combination is
									// left as it is.
									if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
										if (restoreRunnable != null) {
											restoreRunnable.run();
										}
									}
								}
							});
		}
	}
	
	/**
	 * Shows a localized dialog when the developer "always finish activities" setting is on,
	 * because then each activity is destroyed on leaving the foreground and onDestroy here calls
	 * Utils.exit.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void showAlwaysFinishWarning() {

		Map<String, String> languageTitles = new TreeMap<String, String>();
		languageTitles.put("en", "Warning");
		languageTitles.put("ru", "Внимание");
		languageTitles.put("fr", "Attention ");
		languageTitles.put("de", "Warnung");
		languageTitles.put("ko", "경고");
		languageTitles.put("zh", "警告");
		languageTitles.put("ja", "警告");
		languageTitles.put("es", "¡Advertencia!");
		languageTitles.put("it", "Attenzione");
		languageTitles.put("nl", "Let op");
		languageTitles.put("br", "Aviso");
		languageTitles.put("tr", "Uyarı");
		languageTitles.put("he", "אזהרה");
		languageTitles.put("ar", "تحذير");
		
		Map<String, String> languageTexts = new TreeMap<String, String>();
		languageTexts.put("en", "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities).");
		languageTexts.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции).");
		languageTexts.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités).");
		languageTexts.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern).");
		languageTexts.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)");
		languageTexts.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。");
		languageTexts.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。");
		languageTexts.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades).");
		languageTexts.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività).");
		languageTexts.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan).");
		languageTexts.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades).");
		languageTexts.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın.");
		languageTexts.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות).");
		languageTexts.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة).");
		
		String lang = ZSystemInfo.getLocaleStatic();
		
		// A locale code with no entry falls back to "en"; both maps have the same keys, so both
		// lookups below find a text.
		if (!languageTitles.containsKey(lang)) {
			lang = "en";
		}
		
		int alwaysFinish;
		boolean toShow = false;
				
		// From API 17 the setting is read from Settings.Global and before that from
		// Settings.System; a missing value reads as 0, which shows no dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alwaysFinish = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
			
			if (alwaysFinish != 0) {
				toShow = true;
			}
			
		} else {
			alwaysFinish = Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
			
			if (alwaysFinish != 0) {
				toShow = true;
			}
		}
		
		
		if (toShow) {
			// The neutral "Ok" button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(this)
		    .setTitle(languageTitles.get(lang))
		    .setMessage(languageTexts.get(lang))
		    .setNeutralButton("Ok", null)
		    .show();
		}
		
		
	}
	
	/**
	 * Stores the interpreter and passes it on to gameView when there is one; before onCreate
	 * creates gameView, only this field is set.
	 */
	public void setIntentInterpreter(IntentCodeResolver intentInterpreter)
	{
		this.intentInterpreter = intentInterpreter;
		
		if(gameView != null)
			gameView.setIntentInterpreter(intentInterpreter);
	}
	
	protected void clearIntentInterpreter()
	{
		setIntentInterpreter(null);
	}	
	
}
