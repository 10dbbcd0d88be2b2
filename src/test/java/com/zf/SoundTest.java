/*
 * Tests the sound player's effects pool and music track by reading the log kept by the sound pool
 * shadow and the MediaPlayers that Robolectric creates. start() installs the media shadows,
 * launches the game, loads sounds 1 and 2 from one file and resets the read position. Pool
 * commands arrive asynchronously, so pool(count) polls until that many new log lines appear and
 * then returns only those lines.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import host.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

public class SoundTest extends GameTest {
    private static final String TAP = "sounds/tap.ogg";
    private ZSoundPlayer sound;
    /**
     * How many log lines pool has already returned.
     */
    private int seen;
    /**
     * Each MediaPlayer created, once each, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private void start() {
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (!players.contains(player)) {
                players.add(player);
            }
        });
        launch();
        sound = service("soundPlayer");
        sound.load(1, 0, TAP);
        sound.load(2, 2, TAP);
        seen = 0;
    }

    @After
    public void resetMedia() {
        // Clears the shadow's static provider and listener so they do not leak into other tests.
        ShadowMediaPlayer.resetStaticState();
    }

    /** What the sound pool was told since the last look, once it has heard that much. */
    private List<String> pool(int count) throws InterruptedException {
        // Waits up to five seconds for count new lines, then sleeps 20 ms more so any lines beyond
        // count also show up. With count 0 it only sleeps, which is how the tests check that
        // nothing was sent.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowSoundPool.latest.log().size() < seen + count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(20);
        List<String> log = ShadowSoundPool.latest.log();
        // seen is moved to the log's end so the next call returns only later lines.
        List<String> news = log.subList(seen, log.size());
        seen = log.size();
        return news;
    }

    @Test
    public void effectsPlayStopAndChangeVolume() throws Exception {
        start();
        sound.load(1, 2, "sounds/other.ogg");
        // A sound whose file is missing plays nothing, so only the next play is logged.
        sound.load(3, 0, "sounds/missing.ogg");
        sound.play(3, 0, 1f);
        sound.play(1, 0, 0.5f);
        assertEquals(Arrays.asList("play 1 1 0 0.5"), pool(1));
        sound.play(2, 2, 1f);
        // The loop value passed to the pool is 0 for a count of 0 and -1 for sound 2's count of 2.
        assertEquals(Arrays.asList("play 2 2 -1 1.0"), pool(1));
        sound.setVolume(2, 0.25f);
        assertEquals(Arrays.asList("volume 2 0.25"), pool(1));
        // stop(1, 1) stops sound 1's one stream, so stopAllSounds has only sound 2's stream left
        // to stop.
        sound.stop(1, 1);
        assertEquals(Arrays.asList("stop 1"), pool(1));
        sound.stopAllSounds();
        assertEquals(Arrays.asList("stop 2"), pool(1));
    }

    @Test
    public void aFullPoolReusesTheOldestOneShotStream() throws Exception {
        start();
        // One looping stream followed by 17 one-shots fills 18 streams; reading the log after each
        // play keeps them in order.
        sound.play(2, -1, 1f);
        pool(1);
        for (int i = 0; i < 17; i++) {
            sound.play(1, 0, 1f);
            pool(1);
        }
        // The next play stops stream 2, the oldest one-shot, and passes over the older looping
        // stream.
        sound.play(1, 0, 1f);
        assertEquals(Arrays.asList("play 1 19 0 1.0", "stop 2"), pool(2));
        // stopAllEffects stops all 18 live streams, the looping one included.
        sound.stopAllEffects();
        assertEquals(18, pool(18).size());
    }

    @Test
    public void whilePausedRequestsWaitAndOnlyLoopingOnesSurvive() throws Exception {
        start();
        // While suspended, plays are queued and not logged.
        sound.suspend();
        assertEquals(Arrays.asList("pause"), pool(1));
        sound.play(1, 0, 1f);
        sound.play(2, -1, 1f);
        sound.play(2, 3, 1f);
        sound.play(2, 1, 1f);
        // Stop counts take queued requests too: one of sound 2's three goes.
        sound.stop(2, 1);
        assertEquals(0, pool(0).size());

        // On resume the one-shot request is dropped and the two looping requests left after the
        // stop are played, each forced to loop.
        sound.resume();
        assertEquals(Arrays.asList("resume", "play 2 1 -1 1.0", "play 2 2 -1 1.0"), pool(3));
    }

    @Test
    public void callsAndManualSuspensionAreKeptApart() throws Exception {
        start();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the pool and reports nativeOnPause to the engine.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList("pause"), pool(1));
        assertEquals(1, engine("nativeOnPause").size());
        // The call ends while the player is suspended by hand, so the engine resumes but the pool
        // stays paused until resume().
        sound.suspend();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(2, engine("nativeOnResume").size());
        assertEquals(0, pool(0).size());
        sound.resume();
        assertEquals(Arrays.asList("resume"), pool(1));

        // A call while the game is paused leaves the game alone.
        controller.pause();
        int pauses = engine("nativeOnPause").size();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(pauses, engine("nativeOnPause").size());
    }

    @Test
    public void musicPlaysOneTrackItsLoopsAndFollowsSuspension() throws Exception {
        start();
        sound.load(5, 1, "sounds/theme.ogg");
        sound.load(6, 1, "sounds/theme.ogg");
        // Sound 6 started while 5 plays creates no second player. A loop count of 2 does not set
        // MediaPlayer looping; loops are counted as completions instead.
        sound.play(5, 2, 1f);
        sound.play(6, 0, 1f);
        assertEquals(1, players.size());
        MediaPlayer track = players.get(0);
        assertTrue(track.isPlaying());
        assertFalse(track.isLooping());

        sound.setVolume(5, 0.3f);
        // The music volume is stored and applied to the player's channels.
        assertEquals(0.3f, sound.getMusicVolume(), 0);
        assertEquals(0.3f, shadowOf(track).getLeftVolume(), 0);
        sound.suspend();
        assertFalse(track.isPlaying());
        sound.resume();
        assertTrue(track.isPlaying());

        // Two loops: the track starts once more, then ends.
        shadowOf(track).invokeCompletionListener();
        assertTrue(track.isPlaying());
        shadowOf(track).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(track).invokeCompletionListener();
        assertFalse(track.isPlaying());

        // Stopping releases the player (END state), so the next play creates a second one; a loop
        // count of 0 there makes it loop.
        sound.stop(5, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
        sound.play(6, 0, 1f);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isLooping());
    }
}
