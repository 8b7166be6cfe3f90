/*
 * Keeps a list of Function components and turns their combination into a looping audio buffer.
 * generateSamples submits a job to a single-thread executor. The job picks a whole-period length,
 * samples the combined value at 48 kHz, scales it to a peak of 1 and passes the array to
 * observers. The inner ThreadPlaySoundTask observes this and, on its own daemon thread, builds a
 * static AudioTrack that loops the buffer. start and stop toggle its play flag, and destroy shuts
 * the executor down and ends that thread.
 */
package org.ixsaro.wavesound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class FunctionContainer extends Observable {
	static final int SAMPLE_RATE = 48000;
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private final ThreadPlaySoundTask threadPlaySoundTask = new ThreadPlaySoundTask();
	private final FunctionContainerSettings settings;
	/**
	 * Future of the latest generation job; it stays null until the first one, which is how start
	 * decides to generate.
	 */
	private Future<float[]> samples;
	/**
	 * Each job has its own flag, so setting the previous one aborts only that job at its next
	 * sample.
	 */
	private AtomicBoolean cancel = new AtomicBoolean(false);

	public FunctionContainer(FunctionContainerSettings settings) {
		this.settings = settings;
		addObserver(threadPlaySoundTask);
		final Thread soundThread = new Thread(threadPlaySoundTask, "play-wave");
		soundThread.setDaemon(true);
		soundThread.start();
	}

	public FunctionContainerSettings getSettings() {
		return settings;
	}

	private void generateSamples() {
		// The aborted job returns null without notifying observers. Because the executor has one
		// thread, the new job starts only after that one returns.
		if (samples != null) {
			cancel.set(true);
		}

		final AtomicBoolean myCancel = new AtomicBoolean(false);

		final Callable<float[]> callable = new Callable<float[]>() {

			private boolean isInterrupted() {
				return myCancel.get() || Thread.currentThread().isInterrupted();
			}

			@Override
			public float[] call() throws Exception {
				final Trace trace = FirebasePerformance.getInstance().newTrace("generateWave");
				trace.start();
				float[] ret;
				long start = System.currentTimeMillis();

				Set<Long> frequencies = new HashSet<>();
				long min = Long.MAX_VALUE;

				for (Function f : settings.getFunctions()) {
					// Only unmuted components with a positive frequency set the length, and the
					// set collapses duplicate frequencies.
					if (f.getFrequency() > 0 && !f.isMutted()) {
						frequencies.add(f.getFrequency());
						min = Math.min(f.getFrequency(), min);
					}
				}

				// When no component qualifies, null is published, and playback stops at the next
				// update.
				if (min != Long.MAX_VALUE) {
					final long baseFrequency;
					{
						final long[] frequencyArray = new long[frequencies.size()];

						int pos = 0;
						for (Long v : frequencies) {
							frequencyArray[pos] = v;
							pos++;
						}
						// The gcd of all frequencies is the rate at which their sum repeats, so
						// the buffer loops without a jump.
						baseFrequency = Numbers.gcd(frequencyArray);
					}
					int periods = 0;
					double t = 0;
					// Length is n/baseFrequency, whole periods of the combined wave, grown until
					// it reaches at least 0.1 s. For example, with 440 Hz and 660 Hz the gcd is
					// 220, so each step adds 1/220 s and it takes 22 steps to reach 0.1 s.
					do {
						periods++;
						t = periods / (double) baseFrequency;
					} while (t < 0.1);

					// Truncated to whole samples: 22/220 s is 0.1 s, which gives 4800 samples.
					final int numSamples = (int) (SAMPLE_RATE * t);
					Log.i("WAV_GEN", "Wave params base=" + baseFrequency + ", min=" + min + ", duration=" + t + ", samplesLen=" + numSamples);
					ret = new float[numSamples];

					t = 0;
					final double dt = 1.0 / SAMPLE_RATE;
					// Dividing by the peak magnitude scales output into [-1, 1]; for example, a
					// sum peaking at 2 is halved.
					float max = 0;
					for (int i = 0; i < numSamples; i++) {
						if (isInterrupted()) {
							return null;
						}
						final double v = value(t);
						max = Math.max(max, (float) Math.abs(v));
						ret[i] = (float) v;
						t += dt;
					}
					for (int i = 0; i < numSamples; i++) {
						ret[i] = ret[i] / max;
					}
					Log.i("WAV_GEN", "Wave generation time " + (System.currentTimeMillis() - start) + " ms.");
				} else {
					ret = null;
				}

				Log.i("WAV_GEN", "Wave changed " + (ret == null ? "NONE" : ret.length) + " samples.");
				if (ret != null) {
					trace.putAttribute("length", Integer.toString(ret.length));
				}
				trace.stop();

				// Observers are called on the executor thread, so ThreadPlaySoundTask.update runs
				// there.
				setChanged();
				notifyObservers(ret);

				return ret;
			}
		};
		cancel = myCancel;
		samples = executorService.submit(callable);
	}

	/**
	 * Regenerates only when the operator really changes and more than one component is unmuted,
	 * because for a single component SUM and MUL give the same value.
	 */
	public void setCombineOperator(CombineOperator combineOperator) {
		int countNotMuted = 0;
		final CombineOperator oldCO = settings.getCombineOperator();
		boolean needGen = (combineOperator != oldCO);
		settings.setCombineOperator(combineOperator);
		for (Function c : settings.getFunctions()) {
			if (!c.isMutted()) {
				countNotMuted++;
			}
		}
		needGen = needGen && (countNotMuted > 1);
		if (needGen) {
			generateSamples();
		}
	}

	/**
	 * Adding or removing only edits the list; the wave stays the same until update is called.
	 */
	public Function add(Function f) {
		settings.getFunctions().add(f);
		return f;
	}

	public void remove(Function f) {
		settings.getFunctions().remove(f);
	}

	/**
	 * Starts from the operator's identity, 0 for SUM and 1 for MUL, then folds in each unmuted
	 * component. For example, MUL of 0.5 and -0.4 gives -0.2.
	 */
	private double value(double t) {
		double y0;
		double y1;
		int num = 0;
		boolean showLog = Log.isLoggable("WAV_GEN", Log.DEBUG);
		CombineOperator combineOperator = settings.getCombineOperator();
		if (combineOperator == CombineOperator.SUM) {
			y0 = 0.0;
		} else {
			y0 = 1.0;
		}

		for (Function c : settings.getFunctions()) {
			if (c.isMutted()) {
				continue;
			}
			final double fVal = c.value(t);
			switch (combineOperator) {
				case SUM:
					y1 = y0 + fVal;
					break;
				case MUL:
					y1 = y0 * fVal;
					break;
				default:
					throw new IllegalStateException("Invalid combine operator " + combineOperator);
			}
			if (showLog) {
				Log.d("WAV_GEN", "Calculation " + c + " y0=" + y0 + ", f" + num + "(t)=" + fVal + " -" + combineOperator + "-> " + y1);
			}
			num++;
			y0 = y1;
		}
		return y0;
	}

	public void update() {
		generateSamples();
	}

	public void stop() {
		threadPlaySoundTask.stop();
	}

	public void start() {
		// Samples are generated only on the first start; later starts replay the current buffer.
		if (samples == null) {
			generateSamples();
		}
		threadPlaySoundTask.play();
	}

	public boolean anyWaves() {
		for (Function c : settings.getFunctions()) {
			if (!c.isMutted()) {
				return true;
			}
		}
		return false;
	}

	public void destroy() {
		threadPlaySoundTask.destroy();
	}

	/**
	 * Does not block: it returns null while the latest job is still running, or if it was aborted
	 * or failed.
	 */
	public float[] getSamples() {
		final Future<float[]> tmp = samples;
		float[] ret = null;
		try {
			if (tmp.isDone()) {
				ret = tmp.get();
			}
		} catch (InterruptedException | ExecutionException e) {
			// ignore
		}
		return ret;
	}


	public enum CombineOperator {
		SUM, MUL
	}

	/**
	 * Sleeps on its own monitor. Each notify (new buffer, play, stop, destroy) makes it release
	 * the old track and, if playing with a buffer, build a new one.
	 */
	private class ThreadPlaySoundTask implements Runnable, Observer {
		private boolean stop = true;
		private boolean exit;
		private AudioTrack mAudioTrack;
		private volatile float[] currentBuffer;

		@Override
		public void run() {
			while (!exit) {
				synchronized (this) {
					try {
						// The setters synchronize on the same monitor. They therefore wait while
						// handleUpdate runs, and their notify wakes the next wait.
						wait();
						handleUpdate();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		private void handleUpdate() {
			final float[] fBuffer = currentBuffer;
			if (mAudioTrack != null) {
				if (mAudioTrack.getState() == AudioTrack.PLAYSTATE_PLAYING) {
					mAudioTrack.stop();
				}
				mAudioTrack.release();
			}

			if (fBuffer != null && !stop) {
				// Buffer size in bytes, for example 4800 floats times 4 bytes is 19200.
				final int minSize = fBuffer.length * Float.SIZE / Byte.SIZE;
				mAudioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_FLOAT,
						minSize,
						AudioTrack.MODE_STATIC
				);

				mAudioTrack.write(fBuffer, 0, fBuffer.length, AudioTrack.WRITE_BLOCKING);
				// A loop count of -1 repeats the whole buffer until the track is stopped.
				mAudioTrack.setLoopPoints(0, fBuffer.length, -1);
				mAudioTrack.play();
			}
		}

		@Override
		public synchronized void update(Observable observable, Object o) {
			final float[] fBuff = (float[]) o;
			// Publishing the same array again does not restart playback, but null after a buffer
			// wakes the thread and silences it.
			if (fBuff != currentBuffer) {
				currentBuffer = fBuff;
				this.notify();
			}
		}

		public void destroy() {
			// shutdownNow interrupts a running job, which its isInterrupted check sees. exit with
			// a notify then lets run leave its loop.
			executorService.shutdownNow();
			exit = true;
			synchronized (this) {
				this.notify();
			}
		}

		public synchronized void stop() {
			stop = true;
			this.notify();
		}

		public synchronized void play() {
			stop = false;
			this.notify();
		}
	}
}
