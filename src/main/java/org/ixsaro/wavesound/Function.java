/*
 * Holds one wave component: type, amplitude (starting at 1), phase, whole-number frequency and a
 * mute flag. value(t) returns amplitude times type.baseValue(frequency·t + phase), or 0 while
 * muted. Each setter calls update, so registered Observers such as list rows are told of every
 * change.
 */
package org.ixsaro.wavesound;

import java.io.Serializable;
import java.util.Observable;

public class Function extends Observable implements Serializable {
	private FunctionType type;
	private double amplitude;
	private double phase;
	private long frequency;
	private boolean mutted;

	public FunctionType getType() {
		return type;
	}

	public double getAmplitude() {
		return amplitude;
	}

	public double getPhase() {
		return phase;
	}

	public long getFrequency() {
		return frequency;
	}

	public boolean isMutted() {
		return mutted;
	}

	public Function(FunctionType type, long frequency) {
		this.frequency = frequency;
		this.amplitude = 1;
		this.type      = type;
	}

	public double value(double t) {
		if (mutted) {
			return 0.0;
		}
		// The angle is in cycles, because baseValue has period 1. For example, 440 Hz at t = 0.001
		// s with phase 0.25 gives 0.69 cycles.
		final double angle = frequency * t + phase;
		return amplitude * type.baseValue(angle);
	}

	public void setType(FunctionType type) {
		this.type = type;
		update();
	}

	public void setPhase(double phase) {
		this.phase = phase;
		update();
	}

	public void setAmplitude(double amplitude) {
		this.amplitude = amplitude;
		update();
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
		update();
	}

	public void setMutted(boolean mutted) {
		this.mutted = mutted;
		update();
	}

	private void update() {
		// Without setChanged, notifyObservers sends nothing.
		setChanged();
		notifyObservers();
	}

}
