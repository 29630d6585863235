package com.calrania.andronome.android;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrania.andronome.android.database.Database;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Test helpers: the host clock, the PCM the audio device receives, touches and the presets. */
final class Host implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /** The latest track. */
    AudioTrack mTrack;
    private final ByteArrayOutputStream mPcm = new ByteArrayOutputStream();
    /** Colours the background showed while the clock ran. */
    final Set<Integer> flashes = new HashSet<>();

    Host() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());  // a device's clock tells the date
        ShadowAudioTrack.addAudioDataListener(this);
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        if (track != mTrack) {  // every start plays on a new track
            mTrack = track;
            mPcm.reset();
        }
        mPcm.write(data, 0, data.length);
    }

    /** The PCM of the latest track. */
    synchronized short[] pcm() {
        short[] pcm = new short[mPcm.size() / 2];
        ByteBuffer.wrap(mPcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    /** Runs the host clock in 10 ms steps, giving the audio thread time to follow. */
    void run(long millis, View background) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
            if (background != null && background.getAlpha() == 1f && background.getBackground() instanceof PaintDrawable) {
                flashes.add(((PaintDrawable) background.getBackground()).getPaint().getColor());
            }
        }
        for (int written = -1; written != mPcm.size(); Thread.sleep(50)) {  // until the audio thread caught up
            written = mPcm.size();
        }
    }

    void run(long millis) throws InterruptedException {
        run(millis, null);
    }

    /** Whether the sound resource starts at this tick's first sample. */
    static boolean plays(short[] pcm, int tick, int ticksLength, int sound) throws Exception {
        short[] sample = sound(sound);
        int from = tick * ticksLength;
        return pcm.length >= from + sample.length && Arrays.equals(sample, Arrays.copyOfRange(pcm, from, from + sample.length));
    }

    static boolean silent(short[] pcm, int tick, int ticksLength) {
        for (int i = tick * ticksLength; i < (tick + 1) * ticksLength; i++) {
            if (pcm[i] != 0) return false;
        }
        return true;
    }

    static short[] sound(int resource) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(resource)) {
            byte[] wav = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(wav);
            short[] sample = new short[(wav.length - 44) / 2];
            ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sample);
            return sample;
        }
    }

    static void touch(View view, int action, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down, held for the given time, and up again; returns the time it went down. */
    static long press(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 300, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view, MotionEvent.ACTION_UP, 300, down);
        return down;
    }

    static long tap(View view) {
        return press(view, 50);
    }

    /** A finger moved up by the distance in steps of 20 px, one every given millis. */
    static void swipeUp(View view, int distance, long stepMillis) {
        long down = SystemClock.uptimeMillis();
        float y = 500;
        touch(view, MotionEvent.ACTION_DOWN, y, down);
        for (int moved = 0; moved < distance; moved += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            touch(view, MotionEvent.ACTION_MOVE, y -= 20, down);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        touch(view, MotionEvent.ACTION_UP, y, down);
    }

    static Database database() {
        return new Database(RuntimeEnvironment.getApplication());
    }

    /** The stored preset's tempo, beats, subdivision and lock. */
    static int[] preset(long songId) {
        Database database = database();
        Cursor cursor = database.getSongCursor(0L, songId);
        int[] preset = {database.getTempo(cursor), database.getBeats(cursor), database.getSubdivision(cursor), database.getLocked(cursor) ? 1 : 0};
        cursor.close();
        database.close();
        return preset;
    }
}
