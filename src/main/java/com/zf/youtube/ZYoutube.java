/*
 * Places a clickable video thumbnail with a play-button overlay at a given position inside a
 * parent layout, and launches YouTube playback, reporting results back through native methods. The
 * constructor starts initialization of thumb, and the loader only arrives later in
 * onInitializationSuccess, so showThumbnail may store a video ID before it can be loaded. Layout
 * changes always run on the UI thread, while every native callback is posted through
 * view.queueEvent. The attached flag and indexOfView together keep the wrapper from being added or
 * removed twice when showThumbnail and hideThumbnail are called repeatedly.
 */
package com.zf.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.a_2;
import com.google.android.youtube.player.b;
import com.google.android.youtube.player.f;
import com.google.android.youtube.player.g;
import com.zaldelix.ctrm.R;
import com.zf.e;
import com.zf.h;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZYoutube implements g.a, e {
    protected static final String TAG = ZYoutube.class.getSimpleName();

    protected static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    protected static final int RECOVERY_DIALOG_REQUEST = 80563;

    protected static final int PLAYER_REQUEST_CODE = 1000;

    /**
     * Static, so one scheduling thread is shared by every instance; it is used only to delay
     * revealing a loaded thumbnail.
     */
    protected static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    protected Activity activity = null;
    protected h view = null;

    protected RelativeLayout parent = null;
    protected g thumb = null;
    protected ImageView playButton = null;
    protected f loader = null;

    protected String videoID = null;
    /**
     * Stays -1 until showThumbnail is called; the click handler passes whatever value is current
     * to nativeEpisodeWatched.
     */
    protected int episode = -1;

    /**
     * Changed at once on the calling thread, whereas indexOfView changes only when the posted UI
     * work runs; the first guards repeated calls, the second guards the queued UI work.
     */
    protected boolean attached = false;
    protected int indexOfView = -1;

    /**
     * Time of the latest showThumbnail call in milliseconds, used to hold the thumbnail back until
     * 300 ms have passed since the request.
     */
    protected long showThumbnailRequestAt = -1;

    public ZYoutube(Activity activity, h view, RelativeLayout parent) {
        this.activity = activity;
        this.view = view;
        this.parent = parent;

        this.thumb = new g(activity);
        // Registers this object to receive onInitializationSuccess or onInitializationFailure.
        this.thumb.a(DEVELOPER_KEY, this);

        this.playButton = new ImageView(activity);
        this.playButton.setImageResource(R.drawable.play_button);

        this.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any showThumbnail call has stored an ID does nothing.
                if (videoID == null) return;

                activity.startActivity(createIntent(activity, videoID));
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeEpisodeWatched(episode);
                    }
                });
            }
        });
    }

    public static Intent createIntent(Activity activity, String videoID) {
        if (isYouTubeApiAvailable(activity)) {
            return com.google.android.youtube.player.e.a(activity, DEVELOPER_KEY, videoID, 0, true, false);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
    }

    public static boolean isYouTubeApiAvailable(Activity activity) {
        return a_2.a(activity) == b.SUCCESS;
    }

    public boolean canUseStandalonePlayer() {
        return com.google.android.youtube.player.c.c(activity);
    }

    /**
     * Clears attached right away so that a following showThumbnail builds a fresh wrapper, even
     * before this removal has run on the UI thread.
     */
    public void hideThumbnail() {
        if (attached == false) return;
        attached = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (indexOfView == -1) return;
                ((ViewGroup) parent.getChildAt(indexOfView)).removeAllViews();
                parent.removeViewAt(indexOfView);
                indexOfView = -1;
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAYER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnStart();
                        nativeOnFinish();
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public void onInitializationFailure(g thumbnailView, b youTubeInitializationResult) {
        // Failure is only logged, so loader stays null and no thumbnail is ever loaded.
        com.zf.b.b.b(TAG, "ERROR: " + youTubeInitializationResult);
    }

    @Override
    public void onInitializationSuccess(g thumbnailView, f loader) {
        this.loader = loader;
        this.loader.a(new f.b() {
            @Override
            public void a(g v, f.a error) {
                // A load error reports false to native code, and the thumbnail stays hidden.
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeThumbnailLoaded(false);
                    }
                });
            }

            @Override
            public void a(g v, String picID) {
                // Show the thumbnail no earlier than 300 ms after it was requested
                long delay = 300 - (System.currentTimeMillis() - showThumbnailRequestAt);
                scheduledExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility must be changed on the UI thread, but the scheduled task runs
                        // on the executor thread, so it posts both steps onward.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thumb.setVisibility(View.VISIBLE);
                                playButton.setVisibility(View.VISIBLE);
                            }
                        });
                        view.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                nativeThumbnailLoaded(true);
                            }
                        });
                    }
                }, delay >= 0 ? delay : 0, TimeUnit.MILLISECONDS);
            }
        });
        // An ID stored by a showThumbnail call before initialization is loaded now.
        if (videoID != null) {
            this.loader.a(videoID);
        }
    }

    public void playVideo(final String videoID) {
        // Chooses with canUseStandalonePlayer rather than isYouTubeApiAvailable, which
        // createIntent uses, so the two may choose differently.
        final Intent intent = canUseStandalonePlayer()? 
            com.google.android.youtube.player.c.a(activity, videoID, true, true): 
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // PLAYER_REQUEST_CODE is what lets onActivityResult recognize the return from this
                // player.
                activity.startActivityForResult(intent, PLAYER_REQUEST_CODE);
            }
        });
    }

    public void showThumbnail(final int x, final int y, final int w, final int h, String videoID, int episode) {
        // When the API is unavailable nothing is stored, and native code receives false at once.
        if (!isYouTubeApiAvailable(activity)) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeThumbnailLoaded(false);
                }
            });
            return;
        }

        this.videoID = videoID;
        this.episode = episode;
        this.showThumbnailRequestAt = System.currentTimeMillis();

        // loader stays null until onInitializationSuccess, so until then the ID is only stored
        // here, and onInitializationSuccess loads it.
        if (this.loader != null) {
            this.loader.a(videoID);
        }

        // If a wrapper is already attached, only the new ID and episode take effect; x, y, w and h
        // from this call are ignored.
        if (this.attached) return;
        this.attached = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips building if the previous wrapper is still in place, for instance when
                // hideThumbnail's removal has not run yet.
                if (indexOfView != -1) return;

                RelativeLayout.LayoutParams wrapLayoutParams = 
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                wrapLayoutParams.addRule(RelativeLayout.ABOVE, RelativeLayout.TRUE);
                wrapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                wrapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                wrapLayoutParams.alignWithParent = true;
                // The margins set the offset from the parent's top-left corner, so x=40, y=10 puts
                // the wrapper 40 px from the left and 10 px from the top.
                wrapLayoutParams.leftMargin = x;
                wrapLayoutParams.topMargin = y;

                RelativeLayout wrapper = new RelativeLayout(activity);
                parent.addView(wrapper, wrapLayoutParams);

                indexOfView = parent.indexOfChild(wrapper);

                RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(w, h);
                wrapper.addView(thumb, thumbLayoutParams);
                thumb.setId(200241);
                // Kept hidden until a load succeeds and the delayed task shows it.
                thumb.setVisibility(View.GONE);

                thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                thumb.setMinimumHeight(h);
                thumb.setMinimumWidth(w);

                RelativeLayout.LayoutParams playLayoutParams = 
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Aligning all four edges to the view with id 200241 (thumb) makes the play button
                // cover exactly the thumbnail's rectangle.
                playLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 200241);
                playLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 200241);
                playLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 200241);
                playLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 200241);
                wrapper.addView(playButton, playLayoutParams);
                playButton.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Declared without Java bodies; every call to these in this class is posted through
     * view.queueEvent.
     */
    protected native void nativeOnStart();
    protected native void nativeOnFinish();
    protected native void nativeEpisodeWatched(int episode);
    protected native void nativeThumbnailLoaded(boolean success);
}
