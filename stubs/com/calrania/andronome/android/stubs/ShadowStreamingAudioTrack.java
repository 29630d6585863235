package com.calrania.andronome.android.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio device (registered in robolectric.properties). Robolectric's own
 * AudioTrack shadow drops write(short[]), which is what Enginome calls: this one hands the samples
 * on, as little-endian bytes, to the byte write that feeds ShadowAudioTrack's audio data
 * listeners. Like a streaming track, a write blocks while the track's buffer is full: the device
 * plays 44.1 kHz from the first write on, by the host's clock (SystemClock).
 */
@Implements(AudioTrack.class)
public class ShadowStreamingAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack mTrack;
    private long mStartMillis = -1;
    private long mFrames = 0;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            bytes[2 * i] = (byte) audioData[offsetInShorts + i];
            bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
        if (mStartMillis < 0) mStartMillis = SystemClock.uptimeMillis();
        mFrames += written;
        long bufferMillis = mTrack.getBufferSizeInFrames() * 1000L / mTrack.getSampleRate();
        while (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && mFrames * 1000L / mTrack.getSampleRate() - bufferMillis > SystemClock.uptimeMillis() - mStartMillis) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        return written;
    }
}
