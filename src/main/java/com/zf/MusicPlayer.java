/*
 * Wraps one MediaPlayer that the constructor prepares synchronously. setLoops uses the player's
 * own looping for Integer.MAX_VALUE; otherwise it sets a count that onCompletion uses up by
 * restarting the track.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one music track from the assets over MediaPlayer, a given number of times;
 * Integer.MAX_VALUE loops it endlessly. The volume is shared by every track.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
	/**
	 * Static, so a new player starts at the last volume any player set.
	 */
	private static float volume = 1f;

	private final MediaPlayer player = new MediaPlayer();
	private int loopsLeft = 1;

	public MusicPlayer(String path, AssetFileDescriptor fd) throws IOException {
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// Closed even when setDataSource throws.
			fd.close();
		}
		player.setOnCompletionListener(this);
		player.setVolume(volume, volume);
		player.prepare();
	}

	public void setLoops(int loops) {
		loopsLeft = loops;
		player.setLooping(loops == Integer.MAX_VALUE);
	}

	public void play() {
		player.start();
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		player.release();
	}

	public void setVolume(float volume) {
		MusicPlayer.volume = volume;
		player.setVolume(volume, volume);
	}

	public static float getVolume() {
		return volume;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With setLoops(3), the completions leave 2 and then 1, and each restarts the track; the
		// third leaves 0 and playback stops, so the track plays three times.
		if (--loopsLeft > 0) {
			mp.seekTo(0);
			mp.start();
		}
	}
}
