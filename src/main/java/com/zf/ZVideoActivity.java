/*
 * Plays a video bundled in the app's raw resources, full screen, and closes when playback ends,
 * the screen is touched or Back is pressed. The launching intent supplies the file name, a mute
 * flag and a saveAspect flag. A full-screen action from ZActivities is stored and rerun whenever
 * focus returns or the system UI turns visible. Playback pauses with the activity and restarts on
 * resume.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.buongiorno.wrapper.SuperStartActivity;
import com.zaldelix.ctrm.R;

public class ZVideoActivity extends SuperStartActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
    /**
     * Rerun when the system UI becomes visible or the window regains focus; while it is null,
     * nothing is rerun.
     */
    private Runnable pendingAction = null;

    @SuppressLint({ "InlinedApi", "NewApi" })
    private void setFullScreen() {
        pendingAction = ZActivities.makeFullScreen(this);
    }

    public static native void nativePlaybackFinished();

    private VideoView videoView;
    private boolean mute;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    private boolean saveAspect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags and the no-title feature are set before setContentView, since
        // requestWindowFeature throws if called after content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFullScreen();
        // The visibility listener is available only from API 11 on, so older devices rely on
        // onWindowFocusChanged alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (pendingAction != null)
                            pendingAction.run();
                    }
                }
            });
        }

        View view = View.inflate(this, R.layout.video_view, null);
        videoView = view.findViewById(R.id.video_player);
        videoView.setOnCompletionListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.requestFocus();

        setContentView(view);

        mute = getIntent().getBooleanExtra("mute", false);
        saveAspect = getIntent().getBooleanExtra("saveAspect", false);
        String resourceFileName = getIntent().getStringExtra("moviePath");

        // The raw resource is addressed without its extension, so "intro.mp4" becomes
        // ".../raw/intro". A name with no dot makes lastIndexOf return -1, and substring then
        // throws.
        String videoName = resourceFileName.substring(0, resourceFileName.lastIndexOf('.'));
        Uri path = Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName);
        videoView.setVideoURI(path);
        videoView.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        // Pausing here and calling start in onResume means that returning to the activity
        // continues playback.
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mute)
            mediaPlayer.setVolume(0f, 0f);
        if (saveAspect) {
            // Fits the video inside the display without distortion. For example, a 1280x720 video
            // (aspect 1.78) on a 1080x1920 display (0.56) is relatively wider, so it gets
            // 1080x607. Otherwise the height is filled and the width is scaled.
            float aspect = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
            Point p = new Point();
            getWindowManager().getDefaultDisplay().getSize(p);
            int width = p.x;
            int height = p.y;
            float screenAspect = (float) width / height;

            ViewGroup.LayoutParams lp = videoView.getLayoutParams();

            if (aspect > screenAspect) {
                lp.width = width;
                lp.height = (int) (width / aspect);
            } else {
                lp.width = (int) (aspect * height);
                lp.height = height;
            }

            videoView.setLayoutParams(lp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search UI from opening over the video.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event, including the first down event, ends playback.
        finish();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (pendingAction != null)
                pendingAction.run();
        } 
    }

}
