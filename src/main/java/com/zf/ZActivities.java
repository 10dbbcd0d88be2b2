/*
 * Connects a native game engine to Android UI and system services through a wrapped ZActivity:
 * opening URLs, mail and share choosers, launching apps, vibration, orientation, full-screen mode
 * and popups. Popups are built on the UI thread with runOnUiThread, and their results go back to
 * native code as runnables queued on activity.gameView, which call the native callbacks declared
 * at the end. The show and dismiss listeners keep the shared dialogs set current, so hideAllPopups
 * can close every tracked popup. Text popups pass each edit through shouldChangeText, which blocks
 * the UI thread on mCondition until the native side answers; mCondition is only created by
 * showTextInputPopup, so that must run first.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.buongiorno.wrapper.StartActivity;
import com.zf.util.AppLogger;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZActivities {
    public static final String ASSERTION_TEXT = "ASSERTION_TEXT";

    /**
     * Written by the runnable on the game view's queue and read by shouldChangeText once
     * mCondition opens; reset to false before each query.
     */
    private boolean textAccepted = false;
    /**
     * Created lazily by showTextInputPopup; shouldChangeText closes it before each query, and the
     * queued runnable opens it.
     */
    private ConditionVariable mCondition = null;

    /**
     * Class reference that callers can pass to start() to open the video activity.
     */
    public static final Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;

    private static final String TAG = "ZActivities";
    /**
     * URL prefixes; setFacebookUrl and setTwitterUrl append the captured profile or screen name to
     * them.
     */
    private static final String FB_WEB_URL = "https://www.facebook.com/";
    private static final String FB_MOBILE_OLD_URL = "fb://page/";
    private static final String FB_MOBILE_NEW_URL = "fb://facewebmodal/f?href=https://www.facebook.com/";
    private static final String TWITTER_MOBILE_URL = "twitter://user?screen_name=";
    private static final String TWITTER_WEB_URL = "https://www.twitter.com/";

    /**
     * Values for the edit_type argument of showTextInputPopup; any other value is handled like
     * POPUP_NORMAL.
     */
    public static final int POPUP_NORMAL = 0;
    public static final int POPUP_UNCANCELABLE = 1;
    public static final int POPUP_PHONE_INPUT = 2;
    public static final int POPUP_EMAIL_INPUT = 3;

    /**
     * Dialogs currently on screen, backed by a ConcurrentHashMap so it can be read and changed
     * from more than one thread.
     */
    private Set<AlertDialog> dialogs = Collections.newSetFromMap(new ConcurrentHashMap<AlertDialog, Boolean>());
    
    /**
     * Attached to every tracked popup. It drops the dialog from the set and, on KitKat and later,
     * calls activity.scheduleImmersiveRestore.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogs.remove(dialog);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                activity.scheduleImmersiveRestore();
        }
    };
    /**
     * Only dialogs given this listener are tracked; the assertion dialog from showAssert is not,
     * so hideAllPopups leaves it open.
     */
    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            dialogs.add((AlertDialog)dialog);
        }
    };
    
    /**
     * Set once in the constructor; every call in this class goes through it.
     */
    protected ZActivity activity;
    
    private final String OPENURL_TAG = "OPENURL";    
    private final Pattern facebookPattern = Pattern.compile("(?:https?://)?(?:www\\.)?facebook\\.com/(?:(?:\\w)*#!/)?(?:pages/)?(?:[\\w\\-]*/)*([\\w\\-\\.]*)");
    /**
     * Matches youtu.be/ID or youtube.com/watch?...v=ID; openUrl only tests whether it matches and
     * does not use the captured id.
     */
    private final Pattern youtubePattern = Pattern.compile("(?:https?://)?(?:youtu\\.be/|(?:www\\.)?youtube\\.com/watch(?:\\.php)?\\?.*v=)([a-zA-Z0-9\\-_]+)");
    private final Pattern twitterPattern = Pattern.compile("(?:https?://)?(?:www\\.)?twitter\\.com/(?:@|#!/)?([\\w\\-_]*)(?:/)?([\\w\\-_]*)?");
    /**
     * URLs with this prefix are turned into a custom Intent whose action and extras come from the
     * URL text.
     */
    private final String intentPrefix = "intent://";
    
    public ZActivities(Activity activity)
    {
        // Throws ClassCastException when the activity passed in is not a ZActivity.
        this.activity = (ZActivity) activity;
    }
    
    /**
     * Static form for callers that hold an Activity but no ZActivities instance.
     */
    public static SharedPreferences getSharedPreferences(Activity activity, String name, int mode){
        return activity.getSharedPreferences(name, mode);
    }
    
    /**
     * On Jelly Bean and later, ORs full-screen flags (plus immersive sticky and hidden navigation
     * on KitKat) into the decor view's current flags, applies them at once, and returns a runnable
     * that reapplies them. Older versions get no-title and FLAG_FULLSCREEN window settings and a
     * null return; requestWindowFeature only works before content is set. On Honeycomb and later,
     * a listener reruns the runnable when the system bars come back.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    public static Runnable makeFullScreen(final Activity activity)
    {
        Runnable runnable = null;
        int systemUiVisibility = 0;
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Starts from the current flags so any flags already set stay set.
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                systemUiVisibility |=
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // Final copy so the anonymous runnable can capture it.
            final int finalSystemUiVisibility = systemUiVisibility;
            runnable = new Runnable(){
                @Override
                public void run() {activity.getWindow().getDecorView().setSystemUiVisibility(finalSystemUiVisibility);}};
            runnable.run();
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final Runnable fullScreenRunnable = runnable;
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // SYSTEM_UI_FLAG_VISIBLE is 0, so this fires only when every flag has been
                    // cleared. On Honeycomb through Ice Cream Sandwich the runnable is null, so
                    // the listener does nothing.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && fullScreenRunnable != null)
                        fullScreenRunnable.run();
                }
            });
        }

        // Null below Jelly Bean, so callers must check it before running it.
        return runnable;
    }

    /**
     * Picks a theme by API level: no theme argument below Honeycomb, the dark device-default theme
     * from Ice Cream Sandwich on, and dark Holo in between.
     */
    @SuppressLint("NewApi")
    public static AlertDialog.Builder newAlertDialogBuilder(Context context)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return new AlertDialog.Builder(context);
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        else
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
    }
    
    private void setFacebookUrl(String profile, Intent intent)
    {
        int facebookPackageVersion = getPackageVersion("com.facebook.katana");
        String webUrl = FB_WEB_URL + profile;
        String nativeUrl;
        
        if (facebookPackageVersion < 0)
        {
            // Facebook app not found
            AppLogger.debug(TAG, "FB App not found");
            nativeUrl = webUrl;
        }
        else if (facebookPackageVersion >= 3002850)
        {
            // New facebook app
            AppLogger.debug(TAG, "Found new version of FB App");
            nativeUrl = FB_MOBILE_NEW_URL + profile;
        }
        else
        {
            // Old facebook app
            AppLogger.debug(TAG, "Found old version of FB App");
            nativeUrl = FB_MOBILE_OLD_URL + profile;
        }
        
        if (intent != null)
        {        
            // The native URL is tried first, and the web URL replaces it when no activity resolves
            // it.
            intent.setData(Uri.parse(nativeUrl));
            if (!isCallable(intent))
                intent.setData(Uri.parse(webUrl));
        }
        
    }

    private void setTwitterUrl(String screen_name, Intent intent)
    {
        PackageManager packageManager = activity.getPackageManager();
        String webUrl = TWITTER_WEB_URL + screen_name;
        String nativeUrl;
        
        try {
            // Try to find the Twitter app
            packageManager.getPackageInfo("com.twitter.android", 0);
            AppLogger.debug(TAG, "Found Twitter App");
            nativeUrl = TWITTER_MOBILE_URL + screen_name;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.debug(TAG, "Twitter App not found");
            nativeUrl = webUrl;
        }
        
        if (intent != null)
        {        
            intent.setData(Uri.parse(nativeUrl));
            if (!isCallable(intent))
                intent.setData(Uri.parse(webUrl));
        }

    }
    
    public void disableVibrator()
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // Stops any vibration in progress, including the one started by enableVibrator.
        vibrator.cancel();

    }

    public void enableVibrator()
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // Requests Integer.MAX_VALUE milliseconds of vibration, so it keeps going until
        // disableVibrator cancels it.
        vibrator.vibrate(Integer.MAX_VALUE);
    }

    public void exit()
    {
        activity.finish();
    }

    /**
     * Returns -1 when the package is not installed; setFacebookUrl treats any negative value as
     * absent.
     */
    public int getPackageVersion(String packageName)
    {
        try {
            return activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
    
    public SharedPreferences getSharedPreferences(String name, int mode){
        return activity.getSharedPreferences(name, mode);
    }
    
    /**
     * Dismisses every tracked dialog. The loop runs over a snapshot, and the set is cleared first,
     * so the dismiss listener's removals do not change the collection being iterated.
     */
    public void hideAllPopups()
    {
        Set<AlertDialog> resultSet = new HashSet<AlertDialog>();
        resultSet.addAll(dialogs);
        dialogs.clear();
        
        for (AlertDialog dialog : resultSet)
            dialog.dismiss();
    }
    
    /**
     * True when at least one activity can handle the intent with the default category; openUrl and
     * the URL helpers use this before starting anything.
     */
    public boolean isCallable(Intent intent)
    {
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Compares process names exactly. Any exception during the lookup is swallowed, and the method
     * returns false.
     */
    public boolean isRunning(String pName) {
        try {
        	ActivityManager activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
        	List< RunningAppProcessInfo > procInfos = activityManager.getRunningAppProcesses();
        
        	for(int i = 0; i < procInfos.size(); i++)
        	{
            	if(procInfos.get(i).processName.equals(pName))
            		return true;
        	}
        } catch (Exception e) {}
 
    	return false;
    }

    /**
     * Launches an installed application
     * @param appName android package id of the application to launch
     * @return true if the application was launched, false if the application
     * was not launched (i.e. if the app is not installed)
     */
    public boolean launchApp(String appName)
    {
        // A null launch intent means no launchable activity for the package, so nothing is posted.
        final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appName);
        if (launchIntent == null)
        	return false;
        
        // The start is posted to the UI thread, so the true result only means the intent existed;
        // an ActivityNotFoundException there is printed and not reported back.
        activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
            	try{
            		StartActivity.startActivity(activity, launchIntent);
            	}
            	catch (ActivityNotFoundException e)
            	{
            		e.printStackTrace();
            	}
			}
		});
        return true;
    }

    /**
     * Implemented in native code and called on the game view's queue by shouldChangeText; its
     * result decides whether a text edit is accepted.
     */
    native boolean nativeShouldChangeText(String oldString, String newString, int dstart, int lengthBefore);
    
    public void openMailComposer(String toEmail, String subject)
    {
        try {
            // Builds a mailto: URI for the recipient and shows a chooser; any failure is logged
            // with the address and subject.
            Intent openURL = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toEmail, null));
            openURL.putExtra(Intent.EXTRA_SUBJECT, subject);
            Intent chooser = Intent.createChooser(openURL, null);
            StartActivity.startActivity(activity, chooser);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(OPENURL_TAG, "openMailComposer failure: " + toEmail + ", " + subject);
        }
    }
    
    public boolean openUrl(String url)
    {
        try {
            Intent intent = null;
            Matcher facebookMatcher = facebookPattern.matcher(url);
            Matcher youtubeMatcher = youtubePattern.matcher(url);
            Matcher twitterMatcher = twitterPattern.matcher(url);
            
            AppLogger.debug(TAG, "Trying to open URL: " + url);
            
            if (facebookMatcher.find())
            {
            	intent = new Intent(Intent.ACTION_VIEW);
                // Group 1 can be empty, e.g. "facebook.com/" gives profile "", which yields the
                // bare site URL.
                setFacebookUrl(facebookMatcher.group(1), intent);
            }
            else if (youtubeMatcher.find())
            {
            	// YouTube links are opened as a plain URL below
            }
            else if (twitterMatcher.find())
            {
            	intent = new Intent(Intent.ACTION_VIEW);
                setTwitterUrl(twitterMatcher.group(1), intent);
            }
            else if (url.startsWith(intentPrefix))
            {
            	intent = new Intent();
            	// Without a '?', indexOf returns -1 and substring throws. The catch below then
            	// makes the method return false.
            	int actionEndIndex = url.indexOf('?');
            	intent.setAction(url.substring(intentPrefix.length(), actionEndIndex));
            	String queryString = url.substring(actionEndIndex + 1);
            	String[] keyValues = queryString.split("&");
            	for (String pair : keyValues)
            	{
            		// Pairs without exactly one '=' are skipped, e.g. "flag" or "a=b=c"; all
            		// values are stored as strings.
            		String[] keyValue = pair.split("=");
            		if (keyValue.length == 2)
            			intent.putExtra(keyValue[0], keyValue[1]);
            	}
            }

            // YouTube links and unmatched URLs get a plain VIEW intent on the URL itself.
            if (intent == null)
            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            
            if (isCallable(intent))
            {
            	StartActivity.startActivity(activity, intent);
            	return true;
            } else
            	AppLogger.error(OPENURL_TAG, "Url " + url + " is not callable");        	
        } catch (Exception e) {
        	e.printStackTrace();
        	AppLogger.error(OPENURL_TAG, "Exception: " + url);
        }        
        
        return false;
    }
    
    public void setOrientation(int orientation)
    {
        // Passed straight to setRequestedOrientation, so it expects
        // ActivityInfo.SCREEN_ORIENTATION_* values.
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Opens other apps to share a message (image+text)
     * @param title The dialog title, shown only when there is more than 1 app that can receive the message
     * @param subject A subject for the message
     * @param text The text included in the message
     * @param image_filename The image included in the messagge
     * @see ACTION_SEND in the Android documentation
     */
    public void share(String title, String subject, String text, String image_filename)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        
        // Plain text by default; attaching an image switches the type to image/jpeg.
        intent.setType("text/plain");
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image_filename != null) {
        	// Up to KitKat a file: URI is built from the path. Later versions use FileProvider
        	// with authority "<package>.provider", which must match a provider in the manifest
        	// that exposes the file's directory, or getUriForFile throws IllegalArgumentException.
        	Uri uriImage=(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) ? Uri.parse("file:///" + image_filename): FileProvider.getUriForFile(activity,activity.getPackageName() + ".provider",new File(image_filename));
        	intent.putExtra(android.content.Intent.EXTRA_STREAM,uriImage);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpeg");
        }
        // The title appears on the chooser dialog.
        StartActivity.startActivity(activity, Intent.createChooser(intent, title));
    }
    
    /**
     * Runs on the UI thread from the input filter. It resets the result, closes the condition
     * before queueing so an earlier open cannot release block() early, asks native code on the
     * game view's queue, and waits until that runnable opens the condition.
     */
    public boolean shouldChangeText(final String oldString, final String newString, final int dstart, final int lengthBefore)
    {
        textAccepted = false;
        mCondition.close();
        
        activity.gameView.queueEvent(new Runnable() {
            public void run() {
                textAccepted = nativeShouldChangeText(oldString, newString, dstart, lengthBefore);
                mCondition.open();
            }
        });
        
        mCondition.block();
        
        return textAccepted;
    }

    public void showAssert(final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// Uses an unthemed builder with no show or dismiss listeners, so this dialog is
            	// neither tracked nor reported to native code.
            	new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle("Assertion Failed!")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create()
                .show();
            }
        });
    }
    
    /**
     * OK reports true to systemOKCancelPopupFinished; the cancel button, back key or an outside
     * touch reports false. Each result is queued on the game view, so the native callback runs on
     * that thread, not the UI thread.
     */
    public void showOKCancelPopup(final String title, final String message, final String okBtn, final String cancelBtn)
    {
        
        Runnable dialogRunnable = new Runnable()
        {
            public void run()
            {
            	AlertDialog.Builder builder = newAlertDialogBuilder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemOKCancelPopupFinished(true);
                            }
                        });
                    }
                });
                
                builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemOKCancelPopupFinished(false);
                            }
                        });
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemOKCancelPopupFinished(false);
                            }
                        });
                    }
                });
                
                // Listeners are attached before show() so the show listener adds the dialog to the
                // tracked set.
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(showListener);
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
                
            }
        };
        
        activity.runOnUiThread(dialogRunnable);
    }
    
    /**
     * A single OK button reports true and cancelling reports false, through the same native
     * callback as the OK/Cancel popup.
     */
    public void showPopup(final String title,final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = newAlertDialogBuilder(activity);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemOKCancelPopupFinished(true);
                            }
                        });                  
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemOKCancelPopupFinished(false);
                            }
                        });
                    }
                });
                
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(showListener);
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
            }
        });
    }
    
    /**
     * Builds a single-line text dialog whose edits are vetted by native code, and reports the
     * entered text, the cancel button, or a back/outside cancel through three separate native
     * callbacks.
     */
    public void showTextInputPopup(final String title, final String hint, final String message,
                                   final int edit_type, final String okBtn, final String cancelBtn)
    {
        Runnable dialogRunnable = new Runnable()
        {
            public void run()
            {
                final AlertDialog.Builder builder = newAlertDialogBuilder(activity);
                builder.setTitle(title);
                
                if (message != null && !message.isEmpty())
                    builder.setMessage(message);
                
                final EditText text = new EditText(activity);
                if (hint != null)
                    text.setHint(hint);
                
                // Base flags used by the normal and uncancelable modes.
                int inputType = InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                switch (edit_type)
                {
                    // Unknown edit_type values fall through to the normal case and get plain text
                    // input.
                    default:
                    case POPUP_NORMAL:
                    case POPUP_UNCANCELABLE:
                        break;
                        
                    case POPUP_PHONE_INPUT:
                        // TYPE_CLASS_TEXT is 1 and TYPE_CLASS_PHONE is 3, so OR-ing gives class 3
                        // (phone), with the no-suggestions flag still set.
                        inputType |= InputType.TYPE_CLASS_PHONE;
                        break;
                    case POPUP_EMAIL_INPUT:
                        // Rebuilt from scratch as text class plus the email address variation.
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;
                }
                
                text.setInputType(inputType);
                // Stops the keyboard from switching to its full-screen extract editor in
                // landscape.
                text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                text.setMaxLines(1);
                builder.setView(text);
                
                // Only disables back-key and outside-touch cancelling; the buttons still close the
                // dialog.
                if (edit_type == POPUP_UNCANCELABLE)
                {
                    /* remove touch to cancel */
                    builder.setCancelable(false);
                }
                
                /* shouldChangeText, called from the input filter, waits on this condition */
                if ( null==mCondition )
                    mCondition = new ConditionVariable();
                
                InputFilter[] filter = new InputFilter[1];
                filter[0] = new InputFilter() {
                    
                    @Override
                    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                        // The source range is the new text and dest[dstart, dend) is the text it
                        // replaces. Returning null accepts the edit, and returning the replaced
                        // text keeps the old content. Typing "a" at the end of "ab" has
                        // dstart=dend=2, so lengthBefore is 0; deleting the "b" has dstart 1, dend
                        // 2, and a rejection returns "b".
                        String newString = source.subSequence(start, end).toString();
                        final String oldString = dest.toString();

                        if (shouldChangeText(oldString, newString, dstart, dend-dstart))
                            return null;
                        else
                            return dest.subSequence(dstart, dend);
                    }
                };
                
                text.setFilters(filter);
                
                // A null okBtn shows "Ok".
                builder.setPositiveButton(okBtn==null ? "Ok" : okBtn, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get user input from the edit text
                        final String txt = text.getText().toString();
                        // Logs the entered text at error level before sending it to native code.
                        AppLogger.error("ZActivities", txt);
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemTextPopupFinished(txt);
                            }
                        });
                    }
                });
                
                // The negative button exists only when cancelBtn is non-null. It reports
                // systemTextPopupCancelled, while a back or outside cancel reports
                // systemPopupCanceled.
                if (cancelBtn != null)
                {
                    builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.gameView.queueEvent(new Runnable() {
                            public void run() {
                                    systemTextPopupCancelled();
                                }
                            });
                        }
                    });
                }
                
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLogger.error("ZActivities", "OnCancel");
                        activity.gameView.queueEvent(new Runnable() {
                        public void run() {
                                systemPopupCanceled();
                            }
                        });
                    }
                });
                
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(showListener);
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
                
                // Posted so the keyboard is requested after the dialog's view is attached.
                text.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        };
        
        activity.runOnUiThread(dialogRunnable);
    }
    

    /**
     * Builds an explicit intent for the given class on the UI thread; any exception is only
     * printed.
     */
    public void start(final Class<?> activityName)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                	final Intent mainIntent = new Intent(activity, activityName);
                    StartActivity.startActivity(activity, mainIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Native receivers for popup results; this class always calls them from runnables queued on
     * activity.gameView.
     */
    native void systemOKCancelPopupFinished(boolean ok_pressed);
    native void systemTextPopupCancelled();
    native void systemTextPopupFinished(String text);
    native void systemPopupCanceled();
}
