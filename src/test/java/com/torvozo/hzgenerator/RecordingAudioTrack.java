package com.torvozo.hzgenerator;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps the latest samples that the app writes to each AudioTrack as shorts (Robolectric's
 * ShadowAudioTrack leaves that write to a native method), pacing the writes as a playing track
 * would, only faster.
 */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
    /**
     * Written from the audio thread and read from the test thread, hence a copy-on-write list.
     */
    static final List<RecordingAudioTrack> tracks = new CopyOnWriteArrayList<>();

    @RealObject
    private AudioTrack track;
    /**
     * A ring of 32768 samples; last(n) takes n up to that.
     */
    private final short[] recent = new short[1 << 15];
    private long written;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (this) {
            // A track joins the list on its first write, so one that never writes is not counted.
            if (written == 0) {
                tracks.add(this);
            }
            for (int i = 0; i < size; i++) {
                recent[(int) (written++ % recent.length)] = data[offset + i];
            }
        }
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    synchronized long written() {
        return written;
    }

    /** The last n samples written, oldest first. */
    synchronized short[] last(int n) {
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            // n must not exceed written, or the index goes negative.
            samples[i] = recent[(int) ((written - n + i) % recent.length)];
        }
        return samples;
    }

    boolean released() {
        return track.getState() == AudioTrack.STATE_UNINITIALIZED;
    }

    /** The frequency of the last half second written, from its rising zero crossings. */
    double frequency() {
        // 22050 samples are half a second at 44100 Hz; each rising crossing is one cycle, so 220
        // crossings give 440 Hz.
        short[] samples = last(22050);
        int rising = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                rising++;
            }
        }
        return rising * 2.0;
    }

    /** The largest magnitude among the last n samples. */
    int peak(int n) {
        int peak = 0;
        for (short sample : last(n)) {
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak;
    }

    /** Waits until half a second more has been written, past the fade in. */
    RecordingAudioTrack awaitMore() {
        long mark = written();
        // At least 30000 samples in all and 23000 new ones, more than the 22050 that frequency()
        // reads, so its window holds no sample from before the mark.
        await(() -> written() > Math.max(mark, 7000) + 23000);
        return this;
    }

    /** Waits until the n-th track has written half a second past its fade in, and returns it. */
    static RecordingAudioTrack awaitTrack(int n) {
        await(() -> tracks.size() >= n);
        return tracks.get(n - 1).awaitMore();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Lets what the app posts to the main thread run while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
