/*
 * Plays a looping click sequence through a streaming AudioTrack on its own urgent-audio thread. A
 * Ticks source supplies, for each tick index, a period, up to three layered samples, a volume and
 * an optional Runnable. For each tick the play thread mixes the active samples for one period into
 * a shared int buffer, limits the mix to 16-bit range, writes it to the track, then advances the
 * tick. Runnables are posted to the View, delayed by the audio already queued, so they line up
 * with the sound. start and stop build or pause a TickRunnable, and the View's keep-screen-on flag
 * follows them.
 */
package com.calrania.andronome.android.enginome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Enginome {
	public static final int MAX_LAYERS = 3;
	/**
	 * One second of samples is passed to AudioTrack as its buffer size in bytes, so the buffer
	 * holds half a second of 16-bit mono audio.
	 */
	private static final int TRACK_BUFFER_SIZE = 1 * Ticks.SAMPLE_RATE;
	private static final int MAX_BUFFERS = 6;
	private static final int VOLUME_RESOLUTION = 1000;

	/**
	 * Sized for the longest period: MAX_PERIOD of 3.0 s times 44100 Hz is 132300 samples, so one
	 * tick never overruns either buffer.
	 */
	final int[] mMixBuffer = new int[Ticks.BUFFER_LENGTH];
	final short[] mOutBuffer = new short[Ticks.BUFFER_LENGTH];
	final List<SampleBuffer> mSampleList = new ArrayList<SampleBuffer>(
			MAX_BUFFERS);

	private Ticks mSequence;
	private final TicksLoader mLoader;
	private final View mView;
	
	private TickRunnable mRunnable = null;
	/**
	 * Gain in thousandths applied to every mixed sample. It starts at unity, is lowered by
	 * prepareTrack whenever a mix clips, and is kept across ticks and restarts.
	 */
	private int mLimiter = VOLUME_RESOLUTION;

	public interface Ticks {
		int BUFFER_LENGTH = 132300;
		float MAX_PERIOD = 3.0f;
		/**
		 * This is 60 / 240 / 24 seconds, about 459 samples at 44100 Hz.
		 */
		float MIN_PERIOD = 0.010416667f;
		int SAMPLE_BITS = 16;
		int SAMPLE_BYTES = 2;
		int SAMPLE_CHANNELS = 1;
		int SAMPLE_RATE = 44100;

		int next(int tick);

		float period();

		Runnable runnable(int tick);

		short[] sample(int tick);

		short[] sample(int tick, int layer);

		float volume(int tick);
	}

	interface TicksLoader {
		void reloadTicks();
	}

	/**
	 * One playing sample with a read position and a volume in thousandths, where id holds the
	 * layer it came from. next() scales the current sample and advances, so callers bound it by
	 * remains().
	 */
	private class SampleBuffer {
		private final short[] mSample;
		int mPos = 0;
		int mVolume;
		private final int mId;
		private final int mStartVolume;
		
		SampleBuffer(int id, short[] sample, int volume) {
			mId = id;
			mSample = sample;
			mVolume = volume;
			mStartVolume = volume;
		}

		int next() {
			return mSample[mPos++] * mVolume / VOLUME_RESOLUTION;
		}

		boolean isEmpty() {
			return mPos >= mSample.length;
		}
		
		int remains() {
			return mSample.length - mPos;
		}

		/**
		 * Scales the volume by to/1000, so 600 turns 1000 into 600.
		 */
		void attenuate(int to) {
			mVolume = mVolume * to / VOLUME_RESOLUTION;
		}

		int id() {
			return mId;
		}

		int volume() {
			return mVolume;
		}

		int startVolume() {
			return mStartVolume;
		}
	}
	
	private class HumanSampleBuffer extends SampleBuffer {
		HumanSampleBuffer(int id, short[] sample, int volume) {
			super(id, sample, volume);
			mPos = (int)(Math.random() * 400.0);	// max 400 samples offset
			mVolume = (int)(mVolume * 0.8 + Math.random() * 0.4);
		}
	}

	/**
	 * A silent source that stays on one tick: every period is MIN_PERIOD, and every sample is 459
	 * zeros at volume 0.
	 */
	private static class DefaultTicks implements Ticks {
		public int next(int tick) {
			return tick;
		}

		public float period() {
			return Ticks.MIN_PERIOD;
		}

		public Runnable runnable(int tick) {
			return null;
		}

		public short[] sample(int tick) {
			return new short[(int)(Ticks.MIN_PERIOD * Ticks.SAMPLE_RATE)];
		}

		public short[] sample(int tick, int layer) {
			return new short[(int)(Ticks.MIN_PERIOD * Ticks.SAMPLE_RATE)];
		}

		public float volume(int tick) {
			return 0f;
		}
	}

	public Enginome(Ticks sequence, TicksLoader loader, View view) {
		mSequence = sequence;
		mLoader = loader;
		mView = view;
		preload();
	}

	public Enginome(Ticks sequence, View view) {
		this(sequence, null, view);
	}

	public Enginome(TicksLoader loader, View view) {
		this(new DefaultTicks(), loader, view);
	}

	public Enginome(View view) {
		this(new DefaultTicks(), view);
	}

	public Ticks sequence() {
		return mSequence;
	}

	public void sequence(Ticks ticks) {
		mSequence = ticks;
	}

	public void start() {
		start(true);
	}

	/**
	 * If the AudioTrack of a TickRunnable failed to initialise, it never reports started, and the
	 * keep-screen-on flag is then left alone.
	 */
	public void start(final boolean keepScreenOn) {
		if (!isStarted()) {
			mRunnable = new TickRunnable();
		}
		if (isStarted()) {
			mView.post(new Runnable() {
				public void run() {
					mView.setKeepScreenOn(keepScreenOn);
				}
			});
		}
	}

	public void stop() {
		stop(false);
	}

	/**
	 * This only pauses and flushes the track. The play thread then sees that the track is no
	 * longer playing, leaves its loop and releases the track.
	 */
	public void stop(final boolean keepScreenOn) {
		if (isStarted()) {
			mRunnable.stop();
		}

		mView.post(new Runnable() {
			public void run() {
				mView.setKeepScreenOn(keepScreenOn);
			}
		});
	}

	public void startStop() {
		if (isStarted()) {
			stop();
		} else {
			start();
		}
	}

	public boolean isStarted() {
		return mRunnable != null && mRunnable.isStarted();
	}
	
	/**
	 * Runs the play thread for 100 ms on silent DefaultTicks, then restores the given sequence, so
	 * that sequence is not heard during construction.
	 */
	private void preload() {
		Ticks sequence = mSequence;
		mSequence = new DefaultTicks();
		start();
		sleep(100);
		stop();
		mSequence = sequence;
	}
	
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.w("Enginome", e);
		}
	}

	private class TickRunnable implements Runnable {
		private final AudioTrack mAudioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, Ticks.SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, TRACK_BUFFER_SIZE,
				AudioTrack.MODE_STREAM);
		
		/**
		 * Starts the play thread only if the track initialised, then blocks the caller in 20 ms
		 * steps until play() moves the track out of the stopped state.
		 */
		TickRunnable() {
			if (AudioTrack.STATE_INITIALIZED == mAudioTrack.getState()) {
				Thread play = new Thread(this);
				play.start();
				while (!isStarted()) {
					sleep(20);
				}
			}
		}
		
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

				int i = 0; // ticks index
				System.gc();			
				mAudioTrack.play();
				System.gc();
				int sampleCount = prepareTrack(i);
				// Estimated wall-clock time in ms at which the current tick's audio starts. Each
				// write adds its duration, and each Runnable is delayed until this point.
				double nextTrackWriteTime = System.currentTimeMillis();
				while (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					// mSequence is read on every pass, so a sequence set through sequence(Ticks)
					// takes over from the next tick.
					if (mSequence.runnable(i) != null) {
						mView.postDelayed(mSequence.runnable(i), (long) (nextTrackWriteTime - System.currentTimeMillis()));
					}

					nextTrackWriteTime += writeTrack(sampleCount);
					
					i = mSequence.next(i);
					// When next returns 0, the sequence has wrapped, and the loader may refresh
					// the ticks before tick 0 is prepared.
					if (i == 0 && mLoader != null) {
						mLoader.reloadTicks();
					}
					sampleCount = prepareTrack(i);
				}
				// Reached once stop() has paused the track. The track is released here, so each
				// TickRunnable plays only once.
				mAudioTrack.flush();
				mAudioTrack.stop();
				mAudioTrack.release();
			} catch (IllegalStateException e) {
				Log.w("Enginome", "Play thread (run) exception", e);
			}			
		}
		
		public boolean isStarted() {
			return mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
					mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED;
		} 
		
		void stop() {
			try{
				mAudioTrack.pause();
				mAudioTrack.flush();
			} catch (IllegalStateException e) {
				Log.w("Enginome", e);
			}
		}

		private int prepareTrack(int i) {
			// Samples in one tick are the period in seconds times 44100, so 0.25 s gives 11025.
			final int mixBufferSize = (int)(mSequence.period() * Ticks.SAMPLE_RATE);
			for (int layer = 0; layer < MAX_LAYERS; layer++) {
				final short[] sample = mSequence.sample(i, layer);
				if (sample != null) {
					// Cut any dangling samples
					if (mSampleList.size() >= MAX_BUFFERS)
						mSampleList.remove(0);
					// Attenuate samples of the same type
					for (SampleBuffer s : mSampleList) {
						// Earlier hits on the same layer drop to 60%, so overlapping tails fade.
						if (s.id() == layer) {
							s.attenuate(600);
						}
					}
					// Add the new sample
					int sampleVolume = (int)(mSequence.volume(i) * VOLUME_RESOLUTION);
					// A volume of 0.75 becomes 750 thousandths.
					mSampleList.add(new SampleBuffer(layer, sample, sampleVolume));
				}
			}

			// Mix
			for (SampleBuffer sample : mSampleList) {
				int sampleRemains = sample.remains();
				// Each buffer adds samples until the period ends or the buffer runs out. A sample
				// longer than the period carries on in the next tick from its saved position.
				for (int j = 0; j < mixBufferSize && j < sampleRemains; j++) {
					mMixBuffer[j] += sample.next();
				}
			}

			// Cut empty or faded samples
			for (Iterator<SampleBuffer> s = mSampleList.iterator(); s.hasNext();) {
				SampleBuffer sample = s.next();
				// Faded buffers go once at a fifth of their start volume or below: four hits on one
				// layer take 1000 to 129.
				if (sample.isEmpty() || sample.volume() <= sample.startVolume() / 5) {
					s.remove();
				}
			}

			// Limit
			for (int j = 0; j < mixBufferSize; j++) {
				int temp = mMixBuffer[j];
				temp = temp * mLimiter / VOLUME_RESOLUTION;
				if (temp > Short.MAX_VALUE) {
					// Lowers the gain so this sample just reaches full scale. A mix of 40000 at
					// gain 1000 sets it to 32767*1000/40000 = 819 for all later samples.
					mLimiter = Short.MAX_VALUE*VOLUME_RESOLUTION / mMixBuffer[j];
					mOutBuffer[j] = Short.MAX_VALUE;
					Log.d("Enginome", "Limiter:" + mLimiter);
				} else if (temp < Short.MIN_VALUE) {
					mLimiter = Short.MIN_VALUE*VOLUME_RESOLUTION / mMixBuffer[j];
					mOutBuffer[j] = Short.MIN_VALUE;
					Log.d("Enginome", "Limiter(-):" + mLimiter);
				} else {
					mOutBuffer[j] = (short) temp;
				}
				// The mix adds into this buffer, so each entry must be zeroed. Only the first
				// mixBufferSize entries were written this tick.
				mMixBuffer[j] = 0; // clean up; start of over-dubbing
			}
			
			return mixBufferSize;
		}

		/**
		 * Returns the duration in ms of the samples that write accepted, so 11025 samples give 250
		 * ms.
		 */
		private double writeTrack(int trackBufferSize) {
			double trackTime = mAudioTrack.write(mOutBuffer, 0,
					trackBufferSize) * 1000.0;
			return trackTime / Ticks.SAMPLE_RATE;
		}
	}	
}
