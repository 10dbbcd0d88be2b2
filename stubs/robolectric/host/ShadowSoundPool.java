/*
 * Stand-in for the sound hardware behind SoundPool, which Robolectric cannot give: each loaded
 * sample and each started stream gets its own id, and what the streams are told (stop, volume,
 * pause and resume of all) is kept where tests read it.
 */
package host;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {
    private int lastSample = 0;
    private int lastStream = 0;
    /** What happened, in order: "play sample stream loop volume", "stop stream", "volume stream v", "pause", "resume". */
    private final List<String> log = new ArrayList<String>();
    /** The pool that loaded a sample last. */
    public static ShadowSoundPool latest;

    @Implementation
    protected synchronized int _load(FileDescriptor fd, long offset, long length, int priority) {
        latest = this;
        return ++lastSample;
    }

    @Implementation
    protected synchronized int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        super._play(soundId, left, right, priority, loop, rate);
        ++lastStream;
        log.add("play " + soundId + " " + lastStream + " " + loop + " " + left);
        return lastStream;
    }

    @Implementation
    protected synchronized void stop(int streamId) {
        log.add("stop " + streamId);
    }

    @Implementation
    protected synchronized void _setVolume(int streamId, float left, float right) {
        log.add("volume " + streamId + " " + left);
    }

    @Implementation
    protected synchronized void autoPause() {
        log.add("pause");
    }

    @Implementation
    protected synchronized void autoResume() {
        log.add("resume");
    }

    public synchronized List<String> log() {
        return new ArrayList<String>(log);
    }
}
