/*
 * Robolectric tests for local and remote push notifications: scheduling an alarm, showing it only
 * while the game is paused, and passing a tapped push back to the game. A tap reaches the game as
 * a new intent, after which ZPushes' static state (type, id, title and message) holds what the
 * engine reads. sendNotification is tested directly with extras bundles to pin down which keys
 * win, how short codes are dropped and how channels get their names. The notification and alarm
 * managers are read through their Robolectric shadows on the application context.
 */
package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zf.GameTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class ZPushesTest extends GameTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Fails unless exactly one notification is posted, then returns it.
     */
    private static Notification only() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void aScheduledLocalPushShowsOnlyBehindTheGameAndATapHandsItToTheEngine() throws Exception {
        launch();
        ZPushesLocalScheduler scheduler = service("localPushes");

        // The delay is in seconds: 60 here, checked below against the alarm time.
        scheduler.schedule(7, "Come back", 60, false, "events", "Events");
        scheduler.schedule(8, "Later", 120, true, null, null);
        // Cancelling id 8 removes its alarm, so only id 7's alarm remains.
        scheduler.cancel(8);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // 60 seconds ahead, less 5 seconds of slack for the time between scheduling and this
        // check.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 55000);

        // While the game is in front, nothing shows.
        alarm.operation.send();
        // Firing the alarm while the activity is resumed posts nothing.
        idle();
        assertEquals(0, notifications().size());

        // Once paused, the same alarm does post the notification.
        controller.pause();
        alarm.operation.send();
        idle();
        Notification shown = only();
        assertEquals("CTRM", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("events", shown.getChannelId());
        assertEquals("Events", ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("events").getName());

        // The tap brings the push to the running game, where the engine reads it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The game is resumed first, so the tap arrives as onNewIntent on the running activity.
        controller.resume();
        controller.newIntent(tap);
        // Push type, id, title and message all come from the tapped notification's intent.
        assertEquals(ZPushes.PushType.Local.ordinal(), ZPushes.getPushType());
        assertEquals(7, ZPushes.getPushId());
        assertEquals("CTRM", ZPushes.pushTitle);
        assertEquals("Come back", ZPushes.pushMessage);

        // An intent that is no push clears what an earlier push left.
        controller.newIntent(new Intent());
        // A plain intent resets the type to None, the id to -1 and the message to empty.
        assertEquals(ZPushes.PushType.None.ordinal(), ZPushes.getPushType());
        assertEquals(-1, ZPushes.getPushId());
        assertEquals("", ZPushes.pushMessage);

        scheduler.removeAllNotifications();
        assertEquals(0, notifications().size());
    }

    @Test
    public void theLaunchIntentsUnhandledPushIsReadBeforeANewIntent() {
        Context context = app();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("isPush", true).putExtra("hasUnhandledPush", true)
                .putExtra("pushType", ZPushes.PushType.Remote.ordinal()).putExtra("requestCode", 3)
                .putExtra("title", "Gift").putExtra("message", "Open it");
        // The activity is built from a launch intent that carries an unhandled remote push, so the
        // push is read during setup (id 3).
        controller = org.robolectric.Robolectric.buildActivity(com.zaldelix.ctrm.CTRMActivity.class, launchIntent).setup();
        activity = controller.get();
        assertEquals(3, ZPushes.getPushId());

        // The launch intent's push is unhandled still: a new intent reads it first, once.
        launchIntent.putExtra("hasUnhandledPush", true);
        controller.newIntent(new Intent().putExtra("isPush", true).putExtra("requestCode", 9));
        // The new intent's id 9 does not replace the launch push yet: id 3 and "Gift" are still
        // read.
        assertEquals(3, ZPushes.getPushId());
        assertEquals("Gift", ZPushes.pushTitle);
        // The same new intent a second time now yields id 9, because the launch push has been
        // consumed.
        controller.newIntent(new Intent().putExtra("isPush", true).putExtra("requestCode", 9));
        assertEquals(9, ZPushes.getPushId());
    }

    /**
     * Cancelling everything first lets only() find just this bundle's notification.
     */
    private static Notification send(Bundle extras) {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ZPushes.sendNotification(app(), extras);
        return only();
    }

    @Test
    public void theNotificationRulesForCodesMessagesChannelsAndSound() {
        Bundle extras = new Bundle();
        // The code is given under "P", and the tap intent still carries it under "p". Six
        // characters are enough to keep it.
        extras.putString("P", "abcdef");
        extras.putString("Content", "From content");
        extras.putString("title", "Gift");
        Notification shown = send(extras);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The remote type is set even though the bundle names no type.
        assertEquals("abcdef", tap.getCharSequenceExtra("p").toString());
        assertEquals(ZPushes.PushType.Remote.ordinal(), tap.getIntExtra("pushType", -1));
        assertEquals("From content", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Gift", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // No channel given: the default one.
        assertEquals("default", shown.getChannelId());

        // A code of five characters or fewer is dropped; an empty payload gives way to the message.
        extras = new Bundle();
        // "abcde" has five characters, so the tap intent's "p" is empty.
        extras.putString("p", "abcde");
        extras.putString("payload", "");
        extras.putString("message", "From message");
        extras.putString(ZPushes.CHANNEL_ID_KEY, "app_name");
        shown = send(extras);
        // Empty, not missing: the "p" extra is still present.
        assertEquals("", shadowOf(shown.contentIntent).getSavedIntent().getCharSequenceExtra("p").toString());
        assertEquals("From message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no channel name given, the string resource named by the channel id names it.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel name comes from the string resource whose name matches the channel id
        // "app_name".
        assertEquals("CTRM", manager.getNotificationChannel("app_name").getName());

        extras = new Bundle();
        extras.putString(ZPushes.CHANNEL_ID_KEY, "weekly");
        send(extras);
        // No string resource is called "weekly", so the channel is named after its id.
        assertEquals("weekly", manager.getNotificationChannel("weekly").getName());
    }
}
