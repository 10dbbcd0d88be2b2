/*
 * Tracks whether a phone call is in progress from telephony call-state changes. In step with that
 * flag, it pauses or resumes the game view and tells the sound player that a call started or
 * finished. Ringing and off-hook are handled the same way, and idle reverses both.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf.util.AppLogger;

public class CallStateListener extends PhoneStateListener {

  /**
   * Set true on ringing or off-hook and false only on idle, so it stays true from the first ring
   * until the call ends.
   */
  private boolean inCall = false;

  public boolean isInCall() {
    return inCall;
  }
  
  private ZSoundPlayer soundPlayer;
  private GameView callback;

  public CallStateListener(GameView callback, ZSoundPlayer soundPlayer) {
    super();
    this.soundPlayer = soundPlayer;
    this.callback = callback;
  }

  @Override
  public void onCallStateChanged(int state, String incomingNumber) {
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        AppLogger.log("PhoneStateListener", "CALL_STATE_IDLE");
        inCall = false;
        callback.resumeIfActive();
        soundPlayer.callFinished();
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        AppLogger.log("PhoneStateListener", "CALL_STATE_OFFHOOK");
        inCall = true;
        callback.pauseIfActive();
        soundPlayer.callStarted();
        break;
      case TelephonyManager.CALL_STATE_RINGING:
        AppLogger.log("PhoneStateListener", "CALL_STATE_RINGING");
        inCall = true;
        callback.pauseIfActive();
        soundPlayer.callStarted();
        break;
      // Any other state value leaves the flag, the game view and the sound player untouched.
      default:
        break;
    }

  }

}
