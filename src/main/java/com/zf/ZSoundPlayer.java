/*
 * Plays game audio by caller-chosen sound id. Type 1 sounds open a single MusicPlayer from an
 * asset on each play, while types 0 and 2 are preloaded into a SoundPool and played through
 * StreamManager. StreamManager keeps play requests in a queue under one lock and lets executor
 * tasks start them, recording each live stream in one of 18 fixed slots so it can later stop it or
 * change its volume. Two volatile flags, one for manual suspension and one for phone calls,
 * combine so audio pauses when the first is set and resumes only when both are clear. An id must
 * be passed to load before play, setVolume or stop do anything for it.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.zf.util.AppLogger;
import com.zf.util.ThreadPools;

public class ZSoundPlayer {
	private static final String TAG = "ZSoundPlayer";
	/**
	 * Caps the SoundPool's simultaneous streams and the request queue, and sizes both the slot
	 * array and the executor passed to ThreadPools.create.
	 */
	private static final int STREAMS = 18;

	private static class StreamManager {
		/**
		 * One tracking slot; Integer.MIN_VALUE in streamId marks it free, and pickStream,
		 * streamsForSound and stopAll all test that value.
		 */
		public class Stream {
			public int soundId;
			public int streamId;
			public boolean looping;

			public Stream() {
				reset();
			}

			public void reset() {
				this.soundId = Integer.MIN_VALUE;
				this.streamId = Integer.MIN_VALUE;
				this.looping = false;
			}
		}

		/**
		 * A pending play; volume is mutable so setVolume can change it before a task polls the
		 * request.
		 */
		private class Request {
			public int soundId;
			public boolean looping;
			public float volume;

			public Request(int soundId, boolean looping, float volume) {
				this.soundId = soundId;
				this.looping = looping;
				this.volume = volume;
			}
		}

		private SoundPool soundPool;
		private ThreadPoolExecutor executor;
		private final Object lock = new Object();
		private final Stream[] streams = new Stream[STREAMS];
		private final ArrayDeque<Request> queue = new ArrayDeque<Request>(STREAMS);
		/**
		 * While set, executor tasks return without polling, so requests wait in the queue until
		 * resume filters them.
		 */
		private volatile boolean paused;
		/**
		 * Bumped by stopAll; a task that polled before the bump stops the stream it started
		 * instead of recording it.
		 */
		private volatile int generation;

		public StreamManager() {
			soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
			executor = ThreadPools.create(STREAMS, 1);
			paused = false;
			generation = 0;

			for (int i = 0; i < STREAMS; ++i) {
				streams[i] = new Stream();
			}
		}

		private Stream pickStream() {
			// a free stream first, else the lowest-id non-looped one, else the lowest-id one
			Stream youngest = streams[0];
			Stream youngestNonLooped = null;

			for (final Stream s : streams) {
				if (s.streamId == Integer.MIN_VALUE) {
					return s;
				}

				if (!s.looping && (null == youngestNonLooped || youngestNonLooped.streamId > s.streamId)) {
					youngestNonLooped = s;
				}

				if (youngest.streamId > s.streamId) {
					youngest = s;
				}
			}

			// Example: slots hold ids 7 looping, 4 looping and 9 one-shot with none free, so 9 is
			// replaced even though 4 is lower; if all three looped, 4 would be replaced.
			if (null != youngestNonLooped) {
				return youngestNonLooped;
			}

			return youngest;
		}

		/**
		 * Only occupied slots whose SoundPool sound id matches are returned; callers hold lock
		 * because slots change under it.
		 */
		private List<Stream> streamsForSound(int soundId) {
			ArrayList<Stream> result = new ArrayList<Stream>();

			for (final Stream s : streams) {
				if (s.streamId != Integer.MIN_VALUE && s.soundId == soundId) {
					result.add(s);
				}
			}

			return result;
		}

		/**
		 * Each call submits one task that polls at most one request, so every enqueue is paired
		 * with one call. When enqueue has dropped the oldest request, a later task finds the queue
		 * empty and returns.
		 */
		private void scheduleNextPlay() {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Request request;
					int currentGeneration;

					synchronized (lock) {
						if (paused) {
							return;
						}

						request = queue.poll();
						currentGeneration = generation;
					}

					if (null == request) {
						return;
					}

					// NB: paused can be set now, but we ignore that

					int streamId = soundPool.play(request.soundId, request.volume, request.volume, 0,
							request.looping ? -1 : 0, 1);

					// SoundPool.play runs outside lock so it does not block other callers. It
					// returns 0 when the sound could not start, and the request is then dropped.
					// Looping requests pass -1, which loops until stopped.
					if (streamId == 0) {
						return;
					}

					synchronized (lock) {
						// A changed generation means stopAll ran while play was in flight, so the
						// new stream is stopped rather than left untracked. Otherwise pickStream
						// supplies a slot, and any stream already in it is stopped to make room.
						if (currentGeneration == generation) {
							Stream stream = pickStream();

							if (stream.streamId != Integer.MIN_VALUE) {
								soundPool.stop(stream.streamId);
							}

							stream.streamId = streamId;
							stream.soundId = request.soundId;
							stream.looping = request.looping;
						} else {
							soundPool.stop(streamId);
						}
					}
				}
			});
		}

		/**
		 * Called under lock from resume. Drops one-shot requests that piled up while paused and
		 * keeps looping ones in order. It then schedules one task for each kept request. Example:
		 * queue [A looping, B, C looping] becomes [A, C] and two tasks are scheduled.
		 */
		private void requeueLooping() {
			int n = 0;
			int queueSize = queue.size();

			while (queueSize > 0) {
				--queueSize;
				Request r = queue.poll();

				if (!r.looping) {
					continue;
				}

				queue.offer(r);
				++n;
			}

			while (n > 0) {
				--n;
				scheduleNextPlay();
			}
		}

		/**
		 * Returns the SoundPool sound id that later requests and streamsForSound use as soundId.
		 */
		public int loadSound(AssetFileDescriptor itemFD) {
			return soundPool.load(itemFD, 0);
		}

		public void enqueue(int soundId, float volume, int loops) {
			synchronized (lock) {
				// When full, the oldest queued request is dropped so the newest always fits. Any
				// positive loops count or -1 marks the request as looping, and it then plays until
				// stopped rather than a set number of times.
				if (queue.size() == STREAMS) {
					queue.poll();
				}

				queue.add(new Request(soundId, loops > 0 || loops == -1, volume));
			}

			scheduleNextPlay();
		}

		public void resume() {
			synchronized (lock) {
				if (!paused) {
					return;
				}

				// autoResume restarts streams the pool paused, and the queue is then filtered by
				// requeueLooping while lock is still held.
				paused = false;
				soundPool.autoResume();
				requeueLooping();
			}
		}

		public void setVolume(int soundId, float volume) {
			synchronized (lock) {
				for (final Stream s : streamsForSound(soundId)) {
					soundPool.setVolume(s.streamId, volume, volume);
				}

				// Queued requests are updated too, so a sound that has not started yet plays at
				// the new volume.
				for (final Request r : queue) {
					if (r.soundId == soundId) {
						r.volume = volume;
					}
				}
			}
		}

		public void stopAll() {
			synchronized (lock) {
				for (final Stream s : streams) {
					if (s.streamId == Integer.MIN_VALUE) {
						continue;
					}

					soundPool.stop(s.streamId);
					s.reset();
				}

				// Clearing the queue and bumping generation together make tasks already past their
				// poll stop whatever they start.
				queue.clear();
				++generation;
			}
		}

		/**
		 * Stops up to loops active streams of the sound, lowest streamId first, then removes
		 * queued requests with the leftover count. A negative loops never reaches 0, so every
		 * stream and queued request of the sound goes. Example: loops 3 with active ids 12, 5 and
		 * 9 stops all three and dequeues nothing; loops 4 also removes one queued request.
		 */
		public void stopSound(int soundId, int loops) {
			synchronized (lock) {
				List<Stream> streams = streamsForSound(soundId);

				Collections.sort(streams, new Comparator<Stream>() {
					@Override
					public int compare(Stream a, Stream b) {
						return Integer.signum(a.streamId - b.streamId);
					}
				});

				for (final Stream s : streams) {
					if (loops == 0) {
						break;
					}

					--loops;
					soundPool.stop(s.streamId);
					s.reset();
				}

				Iterator<Request> it = queue.iterator();

				while (it.hasNext() && loops != 0) {
					Request r = it.next();

					if (r.soundId != soundId) {
						continue;
					}

					it.remove();
					--loops;

				}
			}
		}

		public void pause() {
			synchronized (lock) {
				if (paused) {
					return;
				}

				paused = true;
				// Queued requests stay in the queue until resume.
				soundPool.autoPause();
			}
		}
	}

	/**
	 * handle is the SoundPool sound id for types 0 and 2 and 0 for type 1; path lets music be
	 * reopened on each play.
	 */
	private class Sound {
		public Sound(int handle, int type, String path) {
			this.handle = handle;
			this.type = type;
			this.path = path;
		}

		public int handle;
		public int type;
		public String path;
	}

	/**
	 * At most one music track is open; null means none, which lets play start a new one.
	 */
	private MusicPlayer musicPlayer = null;
	private AssetManager assets;
	/**
	 * Keyed by caller sound id; the first load for an id wins.
	 */
	private Map<Integer, Sound> sounds = new TreeMap<Integer, Sound>();
	private StreamManager streamManager = new StreamManager();

	/**
	 * Audio is suspended while either flag is set; the synchronized methods below pause or resume
	 * only on the change between no flag set and some flag set.
	 */
	volatile boolean manualSuspended = false;
	volatile boolean suspendedByCall = false;

	public ZSoundPlayer(AssetManager assets) {
		this.assets = assets;
	}

	/*
	 * Basic functions
	 */

	// Sound types: 1 is played by the music player, 0 and 2 are preloaded into the sound pool
	public void load(int soundId, int loadAs, String filePath) {
		// A repeat load for an id already present is ignored, even with a different type or path.
		if (sounds.containsKey(soundId)) {
			return;
		}

		switch (loadAs) {
		case 1:
			sounds.put(soundId, new Sound(0, loadAs, filePath));
			break;

		case 0:
		case 2:
			AssetFileDescriptor fd = null;

			try {
				fd = assets.openFd(filePath);
				sounds.put(soundId, new Sound(streamManager.loadSound(fd), loadAs, filePath));
				// The pool keeps its own copy of the descriptor.
				fd.close();
			} catch (final Exception e) {
				if (null != fd) {
					try {
						fd.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				e.printStackTrace();
			}

			break;

		// Other types are not registered, so later calls for the id do nothing.
		default:
			break;
		}
	}

	/**
	 * Reports the id it is given; no load state is tracked.
	 */
	public int loadState(int soundId) {
		return soundId;
	}

	public void play(int soundId, int loops, float volume) {
		final Sound s = sounds.get(soundId);

		if (null == s) {
			return;
		}

		switch (s.type) {
		case 1: {
			try {
				// While a track is open, further type 1 plays are ignored rather than replacing
				// it; stopMusic must run first.
				if (musicPlayer != null) {
					return;
				}

				musicPlayer = new MusicPlayer(s.path, assets.openFd(s.path));
				// loops below 1 means repeat indefinitely, via Integer.MAX_VALUE.
				musicPlayer.setLoops(loops < 1 ? Integer.MAX_VALUE : loops);

				// When suspended, the player is created but not started; internalResume starts it
				// later.
				if (!manualSuspended && !suspendedByCall) {
					musicPlayer.play();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A track that failed to start does not block the next one.
				if (musicPlayer != null) {
					musicPlayer.release();
					musicPlayer = null;
				}
			}
		}
			break;

		case 0:
		case 2:
			// handle, not soundId, is passed because StreamManager works with SoundPool sound ids.
			streamManager.enqueue(s.handle, volume, loops);
			break;
		}
	}

	public void setVolume(int soundId, float volume) {
		final Sound s = sounds.get(soundId);

		if (null == s) {
			return;
		}

		switch (s.type) {
		case 1:
			setMusicVolume(volume);
			break;

		case 0:
		case 2:
			streamManager.setVolume(sounds.get(soundId).handle, volume);
			break;
		}
	}

	public void stop(int soundId, int loops) {
		final Sound s = sounds.get(soundId);

		if (null == s) {
			return;
		}

		switch (s.type) {
		case 1:
			// loops is ignored for music; the whole track is stopped and released.
			stopMusic();
			break;

		case 0:
		case 2:
			streamManager.stopSound(sounds.get(soundId).handle, loops);
			break;
		}
	}

	/**
	 * Music player exceptions are swallowed, so effects still pause and success is logged.
	 */
	private void internalSuspend() {
		streamManager.pause();

		try {
			if (musicPlayer != null) {
				musicPlayer.pause();
			}
		} catch (Exception e) {
		}

		AppLogger.info(TAG, "successful suspended");
	}

	private void internalResume() {
		streamManager.resume();

		try {
			if (musicPlayer != null) {
				musicPlayer.play();
			}
		} catch (Exception e) {
		}

		AppLogger.info(TAG, "successful resumed");
	}

	public synchronized void suspend() {
		if (manualSuspended || suspendedByCall) {
			AppLogger.info(TAG, "already suspended");
		} else {
			internalSuspend();
		}

		manualSuspended = true;
	}

	/**
	 * While a call holds suspension, a manual resume only clears its flag. Example: suspend,
	 * callStarted, resume, callFinished pauses once at suspend and resumes once at callFinished.
	 */
	public synchronized void resume() {
		if (!manualSuspended || suspendedByCall) {
			AppLogger.info(TAG, "already resumed");
		} else {
			internalResume();
		}

		manualSuspended = false;
	}

	public synchronized void callStarted() {
		AppLogger.info(TAG, "callStarted");

		if (!manualSuspended && !suspendedByCall) {
			internalSuspend();
		}

		suspendedByCall = true;
	}

	public synchronized void callFinished() {
		AppLogger.info(TAG, "callFinished");

		if (!manualSuspended && suspendedByCall) {
			internalResume();
		}

		suspendedByCall = false;
	}

	/*
	 * Music
	 */

	public void setMusicVolume(float volume) {
		if (musicPlayer != null) {
			musicPlayer.setVolume(volume);
		}
	}

	public float getMusicVolume() {
		// Asks the MusicPlayer class itself rather than the open track.
		return MusicPlayer.getVolume();
	}

	public void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			// Releasing and clearing the field lets the next type 1 play open a new player.
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/*
	 * Global
	 */

	public void stopAllEffects() {
		streamManager.stopAll();
	}

	public void stopAllSounds() {
		stopMusic();
		stopAllEffects();
	}
}
