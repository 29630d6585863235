/*
 * Supplies metronome ticks to Enginome from per-tick arrays of raw sound resource ids, volumes and
 * Runnables. The constructor reads each distinct id once as a WAV file into a map shared by all
 * instances, and sample looks the id up by tick and layer. Tempo and resolution in ticks per beat
 * set the period, and the length in ticks sets where next wraps to 0.
 */
package com.calrania.andronome.android.enginome;

import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

public class Sequence implements Enginome.Ticks {
	public static final int MAX_TEMPO = 240;
	public static final int MIN_TEMPO = 20;
	public static final int QUARTERS = 1;
	public static final int EIGHTS = 2;
	public static final int TRIPLETS = 3;
	public static final int SIXTEENTHS = 4;
	public static final int SIXTEENTHTRIPLETS = 6;
	public static final int THIRTYSECONDS = 8;
	public static final int ALL = 24;
	/**
	 * One second of 16-bit mono audio, 88200 bytes; readWav reads at most this much of a file,
	 * header included.
	 */
	private static final int SAMPLE_SIZE = Enginome.Ticks.SAMPLE_BYTES
			* Enginome.Ticks.SAMPLE_RATE;

	/**
	 * Both static fields are shared by all instances, and readWav reuses this buffer for every
	 * file.
	 */
	private static final ByteBuffer mTempBuffer = ByteBuffer
			.allocate(SAMPLE_SIZE);
	private static final Map<Integer, short[]> mSamples = new TreeMap<Integer, short[]>();

	private final int[][] mSoundResource;
	private final float[] mVolume;
	private final Runnable[] mRunnable;
	private final int mResolution;
	private int mTempo = 60;
	private int mLength;

	public int tempo() {
		return mTempo;
	}

	/**
	 * A bpm of 0 leaves the tempo unchanged, and other values are clamped: 300 gives 240, and 5
	 * gives 20.
	 */
	public int tempo(int bpm) {
		if (bpm != 0)
			mTempo = Math.max(MIN_TEMPO, Math.min(MAX_TEMPO, bpm));
		return mTempo;
	}

	public int resolution() {
		return mResolution;
	}

	public int beats() {
		return mLength / mResolution;
	}

	/**
	 * The length may exceed the arrays. Extra ticks then give no sample, zero volume and no
	 * Runnable.
	 */
	public void beats(int beats) {
		mLength = beats * mResolution;
	}

	/**
	 * At 120 bpm in EIGHTS, this is 60/120/2 = 0.25 s. 240 bpm with ALL gives MIN_PERIOD, and 20
	 * bpm with QUARTERS gives MAX_PERIOD.
	 */
	public float period() {
		return 60f / mTempo / mResolution;
	}

	private float mMasterVolume = 1.0f; // default

	public Sequence(int[][] sounds, float[] volume, Runnable[] runnable,
			int resolution, View view) {
		mSoundResource = sounds;
		mVolume = volume;
		mRunnable = runnable;
		mResolution = resolution;
		// Must stay above zero, since next divides by it.
		mLength = Math.min(mSoundResource.length, mRunnable.length);
		for (int[] chords : mSoundResource) {
			for (int id : chords) {
				if (!mSamples.containsKey(id)) {
					try (InputStream input = view.getResources().openRawResource(id)) {
						// A failed read leaves the id out of the map, so its sample is null and
						// Enginome skips it.
						mSamples.put(id, readWav(input));
					} catch (Exception e) {
						// Ignore sound if we can't read it
						Log.w("Sequence", "Failed to read sound " + id, e);
					}
				}
			}
		}
	}

	public int next(int tick) {
		return (tick + 1) % mLength;
	}
	
	public short[] sample(int tick) {
		return sample(tick, 0);
	}

	public short[] sample(int tick, int layer) {
		int sampleId = 0;
		if (mSoundResource.length > tick && mSoundResource[tick].length > layer)
			sampleId = mSoundResource[tick][layer];
		if (sampleId != 0)
			return mSamples.get(sampleId);
		return null;
	}

	public float volume(int tick) {
		return mVolume.length > tick ? mVolume[tick] * mMasterVolume : 0f;
	}

	public void volume(float master) {
		mMasterVolume = master; // Set Master Volume
	}

	public float volume() {
		return mMasterVolume;
	}

	public Runnable runnable(int tick) {
		return mRunnable.length > tick ? mRunnable[tick] : null;
	}

	private short[] readWav(InputStream input) throws IOException {
		mTempBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mTempBuffer.clear();

		// A read of 44 bytes or fewer, the minimal WAV header, is rejected.
		int len = 44;
		int limit = input.read(mTempBuffer.array(), mTempBuffer.arrayOffset(),
				mTempBuffer.capacity());
		if (len >= limit)
			throw new IOException("Failed to read sound file");

		mTempBuffer.rewind();
		// Format fields start at byte 20: format code, channels and sample rate, then 6 bytes are
		// skipped to reach bits per sample.
		mTempBuffer.position(mTempBuffer.position() + 20);
		short fmt = mTempBuffer.getShort();
		short channels = mTempBuffer.getShort();
		int sampleRate = mTempBuffer.getInt();
		mTempBuffer.position(mTempBuffer.position() + 6);
		short bits = mTempBuffer.getShort();

		// Skip unknown headers if there is any
		while (mTempBuffer.getInt() != 0x61746164) {
			int chunkLen = mTempBuffer.getInt();
			mTempBuffer.position(mTempBuffer.position() + chunkLen);
		}
		int dataLen = mTempBuffer.getInt(); // stores samples in bytes

		// Keeps only the data bytes that fit in the single read, halved into 16-bit samples.
		short[] sample = new short[Math.min(limit - mTempBuffer.position(), dataLen) / 2];
		if (1 != fmt || SAMPLE_CHANNELS != channels || SAMPLE_RATE != sampleRate
				|| SAMPLE_BITS != bits || dataLen <= 0)
			throw new IOException("Unsupported wav format");
		
		for (int i = 0; i < sample.length; ++i)
			sample[i] = mTempBuffer.asShortBuffer().get(i);

		return sample;
	}

}
