/*
 * Builds and posts a status-bar notification from a Bundle of extras, but only while the app is
 * not in the foreground. sendNotification reads the title, message text, custom data, "p" code,
 * sound flag and channel from the extras, using case-insensitive lookups with fallbacks. It packs
 * these into the app's launch intent, wraps that in a PendingIntent and posts it under the id
 * taken from "uniqueID". The static appIsRunning flag is the shared state: zOnResume sets it, and
 * zOnPause and zOnDestroy clear it. Of the public static push fields, only pushCustomData is
 * assigned in this class.
 */
package com.zf.pushes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zaldelix.ctrm.R;
import com.zf.LifecycleCallbacks;
import com.zf.util.AppLogger;

import java.util.Iterator;

public class ZPushes implements LifecycleCallbacks {

    /**
     * Static, so it is shared by every instance that receives the lifecycle callbacks and by
     * sendNotification. While it is true, incoming notifications are dropped rather than shown.
     */
    private static boolean appIsRunning = false;

    public static final String CHANNEL_ID_KEY = "channel";
    private static final String DEFAULT_CHANNEL_ID = "default";
    public static final String CHANNEL_NAME_KEY = "channelName";
    private static final String DEFAULT_CHANNEL_NAME = "default";
    public static final String SOUNDS_KEY = "playSounds";
    /**
     * A "p" value is copied only if it is longer than this, so "abcde" is rejected and "abcdef" is
     * kept.
     */
    private static final Integer pCodeLength = 5;
    public static int pushType = PushType.None.ordinal();
    public static int pushId = 0;
    public static String pushTitle = "";
    public static String pushMessage = "";
	public static String pushCustomData = "";

	/**
	 * Ordinals (None 0, Local 1, Remote 2) are written into intents as ints, so reordering the
	 * constants changes what readers of those extras see.
	 */
	public enum PushType {
		None, Local, Remote;
	}

    public static native void pushRegIdReceived(String regId);
	public static native void remoteNotificationReceived(boolean queueEvent);

	private static final String TAG = "ZPushes";

	/**
	 * Falls back to "(unknown)" when the package lookup throws NameNotFoundException.
	 */
	private static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			ai = null;
		}
		
		return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	}

    /**
     * Returns "default" when the key is absent or mapped to null, or when extras is null, because
     * the resulting exception is caught.
     */
    private static String getChannelId(Bundle extras) {
        String channelId;

        try {
            channelId = extras.getString(CHANNEL_ID_KEY, DEFAULT_CHANNEL_ID);
            if (channelId  == null) {
                channelId = DEFAULT_CHANNEL_ID;
            }
        }
        catch (Exception e) {
            channelId = DEFAULT_CHANNEL_ID;
        }

        return channelId;
    }

    /**
     * Resolution order is the explicit "channelName" extra, then a string resource named after the
     * channel id, then the id itself. For example, channel "offers" with no name extra and no
     * string resource named "offers" gets the name "offers", because getIdentifier returns 0.
     */
    private static String getChannelName(Bundle extras, Context context, String channelId) {
        String channelName;

        try {
            channelName = extras.getString(CHANNEL_NAME_KEY);

            if (channelName == null) {
                int id = context.getResources().getIdentifier(channelId, "string", context.getPackageName());

                if (id != 0) {
                    channelName = context.getResources().getString(id);
                }

            }

            if (channelName  == null) {
                channelName = channelId;
            }
        }
        catch (Exception e) {
            channelName = channelId;
        }

        return channelName;
    }
	
	
	/**
	 * Every key is scanned and "p" is matched regardless of case, so if both "p" and "P" qualify,
	 * the last one in iteration order wins. A null bundle, or a matching key with a non-string
	 * value, leads to an exception that resets the result to "", discarding any earlier match.
	 */
	private static CharSequence getCode(Bundle data) {
		String code = "";
		
		try {
			Iterator<String> iterator = data.keySet().iterator();
			
			while (iterator.hasNext()) {
				String key = iterator.next();
				
				if (key.compareToIgnoreCase("p") == 0) {
					if (data.getString(key).length() > pCodeLength) {
						code = data.getString(key);
					}
				}
			}
		}
		catch (NullPointerException e) {
			code = "";
		}
		
		return code;
	}
	
	private static Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

    /**
     * Defaults to 1, so extras without "uniqueID" all use notification id 1 and request code 1. A
     * later notification of that kind therefore replaces an earlier one.
     */
    private static int getUniqueId(Bundle extras) {
        int ans = 1;

        if (extras.containsKey("uniqueID")) {
            ans = extras.getInt("uniqueID");
        }

        return ans;
    }

	/**
	 * Matches are taken in key iteration order, not by priority. A non-empty "payload" returns at
	 * once, while "message" and "content" return even when they are empty. An empty "payload"
	 * makes the scan continue. The method returns "" when nothing matches or data is null.
	 */
	private static CharSequence getMessageText(Bundle data) {
		try {
			Iterator<String> iterator = data.keySet().iterator();
			
			while (iterator.hasNext()) {
				String key = iterator.next();
				
				if (key.compareToIgnoreCase("payload") == 0) {
					String message = data.getString(key);
					
					if (message != null && message.length() > 0) {
						AppLogger.debug(TAG, String.format("onMessage: %s = %s", key, message));
						return message;
					}
				}

				if (key.compareToIgnoreCase("message") == 0) {
					String message = data.getString(key);
					if (message != null) {
						return message;
					}
				}
				if (key.compareToIgnoreCase("content") == 0) {
					String message = data.getString(key);
					if (message != null) {
						return message;
					}

				}
			}
		}
		catch (NullPointerException e) {}
		
		return "";
	}

    /**
     * Returns the first case-insensitive match that holds a non-empty string. Null or empty values
     * let the scan continue, and "" is returned when none is found.
     */
    private static CharSequence lookForKey(Bundle data, String fieldName) {
        try {
            Iterator<String> iterator = data.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                if (key.compareToIgnoreCase(fieldName) == 0) {
                    String result = data.getString(key);
                    if (result != null && result.length() > 0) {
                        return result;
                    }
                }
            }
        } catch (NullPointerException e) {}



        return "";
    }

    /**
     * Sounds are on by default; only an explicit "playSounds" key can turn them off.
     */
    private static boolean shouldPlaySounds(Bundle extras) {
        boolean playSounds = true;

        try {
            if (extras.keySet().contains(SOUNDS_KEY))
            {
                playSounds = extras.getBoolean(SOUNDS_KEY);
            }
        }
        catch (Exception e) {
            // use default value
        }

        return playSounds;
    }

	public static void sendNotification(Context context, Bundle extras) {
		// Also applies to local alarms delivered through LocalPushBroadcastReceiver, so nothing is
		// shown while the app is resumed.
		if(appIsRunning)
		{
			return;
		}
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final long when = System.currentTimeMillis();

        CharSequence title = lookForKey(extras, "title");
		// Overwritten on every notification that gets past the foreground check, and set to ""
		// when the key is absent. While the app is running, it keeps its previous value.
		pushCustomData = lookForKey(extras,"customData").toString();

        // lookForKey never returns null, so in practice only an empty title falls back to the app
        // label.
        if (title == null || title.length() == 0) {
			title = getApplicationName(context);
        }
		
		final CharSequence message = getMessageText(extras);
		
		// Tapping the notification reopens the app's launch activity, which receives the push
		// fields as extras.
		Intent notificationIntent = getLaunchIntent(context);
		notificationIntent.putExtra("p", getCode(extras));
		// Local pushes from ZPushesLocalScheduler set requestCode, pushType and isPush explicitly.
		// Only extras without these keys get the defaults: -1, Remote (2) and true.
		notificationIntent.putExtra("requestCode", extras.getInt("requestCode", -1));
		notificationIntent.putExtra("pushType", extras.getInt("pushType", PushType.Remote.ordinal()));
		notificationIntent.putExtra("isPush", extras.getBoolean("isPush", true));
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("message", message);

        int uniqueId = getUniqueId(extras);

		// Using uniqueId as the request code keeps distinct notifications on distinct pending
		// intents. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context,
				uniqueId,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);

        String channelId = getChannelId(extras);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon_notif);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setWhen(when);
		// Dismisses the notification when it is tapped.
		notificationBuilder.setAutoCancel(true);
        // sound and lights, or lights only
        notificationBuilder.setDefaults(shouldPlaySounds(extras) ? NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS : NotificationCompat.DEFAULT_LIGHTS);



        // Notification channels exist only on Android 8.0 and later, and the channel must exist
        // before notify. Creating a channel whose id already exists does not reset its
        // user-changed settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getChannelName(extras, context, channelId);

            final NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }



        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(uniqueId, notificationBuilder.build());
	}

	/**
	 * These are instance callbacks, but they write the static flag, so the latest call from any
	 * registered instance decides whether notifications are suppressed.
	 */
	@Override
	public void zOnDestroy() {
		appIsRunning = false;
	}

	@Override
	public void zOnPause() {
		appIsRunning = false;
	}

	@Override
	public void zOnResume() {
		
		appIsRunning = true;

	}

    public static int getPushType() {
        return pushType;
    }

    public static int getPushId() {
        return pushId;
    }

    public static String getPushCustomData() {
        return pushCustomData;
    }
}
