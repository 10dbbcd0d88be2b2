/*
 * Robolectric tests that drive the activities service and check both the Android side effects and
 * the calls that reached the engine. Each test calls launch() before it asks service() for the
 * object. Popups are fetched through ShadowAlertDialog after idle(), then a button is clicked or
 * the dialog is cancelled, and the engine's answer is read back from the recorded native calls.
 * The URL, app and sharing cases first set up the shadow package manager with handlers, packages
 * and resolve infos, so that resolution can find something. The intent that was started is then
 * read with nextStarted().
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.EditText;

import com.zf3.network.WebViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class ZActivitiesTest extends GameTest {

    /**
     * idle() runs first so that any work it lets through has already shown the dialog before
     * Robolectric is asked for the most recently created alert dialog.
     */
    private static AlertDialog shownDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the first argument of the newest recorded call of that name. With no such call, size()
     * - 1 is -1 and get throws IndexOutOfBoundsException, so the test fails loudly instead of
     * reading a stale value.
     */
    private static Object lastResult(String name) {
        return engine(name).get(engine(name).size() - 1).args.get(0);
    }

    @Test
    public void thePopupsReportEachWayOut() {
        launch();
        ZActivities activities = service("activities");

        activities.showPopup("Title", "Message");
        // The plain popup has only a neutral button, and pressing it counts as OK (true).
        shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(true, lastResult("systemOKCancelPopupFinished"));
        activities.showPopup("Title", "Message");
        // Cancelling, as by back or an outside touch, reports false.
        shownDialog().cancel();
        assertEquals(false, lastResult("systemOKCancelPopupFinished"));

        activities.showOKCancelPopup("Title", "Message", "Yes", "No");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(true, lastResult("systemOKCancelPopupFinished"));
        activities.showOKCancelPopup("Title", "Message", "Yes", "No");
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(false, lastResult("systemOKCancelPopupFinished"));
        activities.showOKCancelPopup("Title", "Message", "Yes", "No");
        shownDialog().cancel();
        // Five ways out gave exactly five calls: neutral, cancel, positive, negative and cancel.
        // So no way out reports twice, for example a click that also fires the cancel path.
        assertEquals(5, engine("systemOKCancelPopupFinished").size());
        assertEquals(false, lastResult("systemOKCancelPopupFinished"));
    }

    @Test
    public void theTextPopupPutsEachKeystrokeToTheEngineAndReportsEachWayOut() {
        launch();
        ZActivities activities = service("activities");

        activities.showTextInputPopup("Name", "hint", "Your name", ZActivities.POPUP_NORMAL, "OK", "Cancel");
        AlertDialog dialog = shownDialog();
        // The text popup's custom view is the EditText itself, so typing into it goes through the
        // popup's edit check.
        EditText text = (EditText) shadowOf(dialog).getView();
        text.append("A");
        text.append("l");
        // The second check call belongs to the "l": old text "A", inserted "l", at index 1,
        // replacing 0 characters. The shadow accepts every edit, so the field ends up as "Al".
        assertEquals(Arrays.<Object>asList("A", "l", 1, 0), engine("nativeShouldChangeText").get(1).args);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Al", lastResult("systemTextPopupFinished"));

        // A null OK label with a "Cancel" label still gives a negative button, and that button
        // reports systemTextPopupCancelled.
        activities.showTextInputPopup("Name", null, null, ZActivities.POPUP_NORMAL, null, "Cancel");
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, engine("systemTextPopupCancelled").size());

        // With no button labels at all, cancelling reports systemPopupCanceled, a separate engine
        // call from the Cancel button's.
        activities.showTextInputPopup("Name", null, null, ZActivities.POPUP_NORMAL, null, null);
        shownDialog().cancel();
        assertEquals(1, engine("systemPopupCanceled").size());

        // The uncancelable popup ignores back and outside touches.
        activities.showTextInputPopup("Name", null, null, ZActivities.POPUP_UNCANCELABLE, null, null);
        // POPUP_UNCANCELABLE makes the dialog non-cancelable, yet hideAllPopups still dismisses
        // it.
        assertFalse(shadowOf(shownDialog()).isCancelable());
        activities.hideAllPopups();
        assertFalse(shownDialog().isShowing());
    }

    @Test
    public void theAssertDialogShowsAndHideAllPopupsLeavesIt() {
        launch();
        ZActivities activities = service("activities");
        activities.showAssert("x != y");
        AlertDialog assertDialog = shownDialog();
        activities.showPopup("Title", "Message");
        AlertDialog popup = shownDialog();

        // hideAllPopups dismisses the ordinary popup but leaves the assert dialog showing.
        activities.hideAllPopups();
        assertFalse(popup.isShowing());
        assertTrue(assertDialog.isShowing());
        assertEquals("x != y", shadowOf(assertDialog).getMessage().toString());
    }

    /** Lets an installed app open the given scheme. */
    private void handle(String scheme) {
        // A fake activity per scheme, org.viewer.<scheme>, with a VIEW filter in the DEFAULT
        // category, so that a VIEW intent with that scheme resolves.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName viewer = new ComponentName("org.viewer." + scheme, "org.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // A second install of the same package replaces the earlier version code, which the
        // Facebook case relies on.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void openUrlPicksTheAppOrTheWebAndFailsWhenNothingOpensIt() {
        launch();
        ZActivities activities = service("activities");

        // With no handler for https, openUrl returns false and starts nothing.
        assertFalse(activities.openUrl("https://example.com/page"));
        assertNull(nextStarted());

        handle("https");
        assertTrue(activities.openUrl("https://example.com/page"));
        assertEquals(Uri.parse("https://example.com/page"), nextStarted().getData());
        // A short youtu.be link passes through unchanged.
        assertTrue(activities.openUrl("https://youtu.be/abc_1"));
        assertEquals(Uri.parse("https://youtu.be/abc_1"), nextStarted().getData());

        // No Facebook or Twitter app: their web pages.
        assertTrue(activities.openUrl("http://www.facebook.com/pages/Game/12345"));
        assertEquals(Uri.parse("https://www.facebook.com/12345"), nextStarted().getData());
        assertTrue(activities.openUrl("https://twitter.com/@player"));
        assertEquals(Uri.parse("https://www.twitter.com/player"), nextStarted().getData());

        // Installed apps that open their links: the app's link, new and old Facebook alike.
        install("com.facebook.katana", 3002850);
        install("com.twitter.android", 1);
        handle("fb");
        handle("twitter");
        // With version code 3002850 the app gets a facewebmodal link that wraps the full https
        // page URL.
        assertTrue(activities.openUrl("https://facebook.com/game"));
        assertEquals(Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/game"), nextStarted().getData());
        install("com.facebook.katana", 3002849);
        assertTrue(activities.openUrl("https://facebook.com/game"));
        assertEquals(Uri.parse("fb://page/game"), nextStarted().getData());
        assertTrue(activities.openUrl("https://twitter.com/player"));
        assertEquals(Uri.parse("twitter://user?screen_name=player"), nextStarted().getData());
    }

    @Test
    public void anIntentLinkCarriesItsActionAndWellFormedExtras() {
        launch();
        ZActivities activities = service("activities");
        ComponentName receiver = new ComponentName("org.viewer", "org.viewer.Rate");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter("org.viewer.RATE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(receiver, filter);

        assertTrue(activities.openUrl("intent://org.viewer.RATE?id=7&c&x=&d=e=f&from=game"));
        Intent intent = nextStarted();
        assertEquals("org.viewer.RATE", intent.getAction());
        assertEquals("7", intent.getStringExtra("id"));
        assertEquals("game", intent.getStringExtra("from"));
        // Of the five query parts, only id=7 and from=game become extras. "c" has no "=", "x=" has
        // an empty value and "d=e=f" has two "=", and all three are dropped.
        assertEquals(2, intent.getExtras().size());
        // Without a query the link is malformed.
        assertFalse(activities.openUrl("intent://org.viewer.RATE"));
    }

    @Test
    public void mailAndSharingOpenAChooser() {
        launch();
        ZActivities activities = service("activities");

        activities.openMailComposer("help@example.com", "Level 3");
        // openMailComposer starts a chooser, so the mail intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Level 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A null image path shares plain text.
        activities.share("Share", "Subject", "I won", null);
        Intent text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("I won", text.getStringExtra(Intent.EXTRA_TEXT));

        // The screenshot lies under the app's files dir, which the file provider can expose.
        String shot = new java.io.File(activity.getFilesDir(), "shots/shot.jpg").getAbsolutePath();
        activities.share("Share", null, "I won", shot);
        Intent image = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zaldelix.ctrm.provider", stream.getAuthority());
        // The content URI keeps the file's path relative to the files dir, under /files.
        assertEquals("/files/shots/shot.jpg", stream.getPath());
    }

    @Test
    public void appsVibrationOrientationAndExit() {
        launch();
        ZActivities activities = service("activities");

        // An app that is not installed cannot be launched, and its version reads as -1.
        assertFalse(activities.launchApp("org.other.game"));
        assertEquals(-1, activities.getPackageVersion("org.other.game"));
        install("org.other.game", 42);
        // launchApp needs a MAIN/LAUNCHER activity in that package to resolve. An installed
        // package alone is not enough.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.other.game");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.other.game";
        info.activityInfo.name = "org.other.game.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertTrue(activities.launchApp("org.other.game"));
        assertEquals("org.other.game", nextStarted().getComponent().getPackageName());
        assertEquals(42, activities.getPackageVersion("org.other.game"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "org.other.game";
        // isRunning matches on the process name among the running app processes.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        assertTrue(activities.isRunning("org.other.game"));
        assertFalse(activities.isRunning("org.third.game"));

        activities.start(WebViewActivity.class);
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator shows enableVibrator starting a vibration and disableVibrator
        // stopping it.
        activities.enableVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        activities.disableVibrator();
        assertFalse(shadowOf(vibrator).isVibrating());

        activities.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // exit finishes the activity.
        activities.exit();
        assertTrue(activity.isFinishing());
    }
}
