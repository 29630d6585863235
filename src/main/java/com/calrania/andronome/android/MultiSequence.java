/*
 * Adapts a Sequence to the engine's Ticks interface and adds a bar count and a time signature.
 * Tempo, volume, period, next, sample and runnable calls all pass straight to the wrapped
 * Sequence, which owns the sounds, volumes, runnables, resolution and view. Bars and signature are
 * only stored and reported back.
 */
package com.calrania.andronome.android;

import android.view.View;

import com.calrania.andronome.android.enginome.Enginome;
import com.calrania.andronome.android.enginome.Sequence;

public class MultiSequence implements Enginome.Ticks {
    private final Sequence mSequence;
    private final int mSignature;
    private final int mBars;

    public MultiSequence(int[][] sounds,
                         float[] volumes,
                         Runnable[] runnables,
                         int bars,
                         int signature,
                         int resolution,
                         @SuppressWarnings("SameParameterValue") View view) {
        // The arrays and view go to Sequence as given, so it alone builds what is heard; bars and
        // signature never reach it.
        mSequence = new Sequence(sounds, volumes, runnables, resolution, view);
        mBars = bars;
        mSignature = signature;
    }

    public int tempo() {
        return mSequence.tempo();
    }

    public int tempo(int tempo) {
        return mSequence.tempo(tempo);
    }

    public int subdivision() {
        // What Ticks calls the subdivision is the sequence's resolution.
        return mSequence.resolution();
    }

    public int bars() {
        return mBars;
    }

    public int signature() {
        return mSignature;
    }

    public float volume(int device) {
        return mSequence.volume(device);
    }

    public void volume(float volume) {
        mSequence.volume(volume);
    }

    public float volume() {
        return mSequence.volume();
    }

    public float period() {
        return mSequence.period();
    }

    public int next(int position) {
        return mSequence.next(position);
    }

    public short[] sample(int position) {
        return mSequence.sample(position);
    }

    public short[] sample(int position, int length) {
        return mSequence.sample(position, length);
    }

    public Runnable runnable(int position) {
        return mSequence.runnable(position);
    }
}
