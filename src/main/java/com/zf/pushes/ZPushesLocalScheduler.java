/*
 * Schedules and cancels local notifications through AlarmManager. schedule builds a broadcast
 * PendingIntent aimed at LocalPushBroadcastReceiver, with extras marking it as a local push. The
 * alarm fires it sec seconds later, and the receiver passes the extras on to
 * ZPushes.sendNotification. cancel rebuilds a matching PendingIntent from the same request code.
 */
package com.zf.pushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ZPushesLocalScheduler {
	
	private Context context = null;
	
	public ZPushesLocalScheduler(Context context) {
		this.context = context;
	}
	
	/**
	 * PendingIntents are matched by request code and target, not by extras, so the extras-free
	 * intent built by cancel matches one built by schedule. No "uniqueID" is set, so these
	 * notifications post under id 1.
	 */
	private PendingIntent createSender(int requestCode, String message, boolean playSounds, String channelId, String channelName) {
		Intent intent = new Intent(context, LocalPushBroadcastReceiver.class);
		
		if (message != null) {
			intent.putExtra("message", message);
		}
		
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("isPush", true);
		intent.putExtra("pushType", ZPushes.PushType.Local.ordinal());
		intent.putExtra(ZPushes.SOUNDS_KEY, playSounds);

        if (channelId != null) {
            intent.putExtra(ZPushes.CHANNEL_ID_KEY, channelId);
        }


        if (channelName  != null) {
            intent.putExtra(ZPushes.CHANNEL_NAME_KEY, channelName);
        }

		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void cancel(int requestCode) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(createSender(requestCode, null, false, null, null));
	}
	
	public void removeAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	/**
	 * RTC_WAKEUP uses wall-clock time and wakes the device. A sec of zero or less gives a time
	 * already due. Scheduling again with the same request code replaces the earlier alarm.
	 */
	public void schedule(int requestCode, String message, int sec, boolean playSounds, String channelId, String channelName) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, sec);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), createSender(requestCode, message, playSounds, channelId, channelName));
	}

}
