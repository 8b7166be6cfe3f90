/*
 * Waveform shapes, each with a baseValue of period 1 in its argument, plus a drawable id used as
 * the list icon.
 */
package org.ixsaro.wavesound;

public enum FunctionType {
	SAW(R.drawable.ico_type_saw) {
		@Override
		public double baseValue(double t) {
			// Fractional part, so each cycle rises from 0 toward 1; negative input wraps too, for
			// example -0.25 gives 0.75.
			return t - Math.floor(t);
		}
	},
	SIN(R.drawable.ico_type_sin) {
		@Override
		public double baseValue(double t) {
			return Math.sin(t * Math.PI * 2);
		}
	},
	ABS_SIN(R.drawable.ico_type_modsin) {
		@Override
		public double baseValue(double t) {
			return Math.abs(Math.sin(t * Math.PI * 2));
		}
	},
	TRIANGLE(R.drawable.ico_type_trang) {
		@Override
		public double baseValue(double t) {
			// Rises from 0 to 1 in the first half of a cycle and falls back in the second; a
			// fraction of 0.75 gives 0.5.
			final double fract = t - Math.floor(t);
			if (fract < 0.5) {
					return 2.0 * fract;
			} else {
				return 2.0 * (1 - fract);
			}
		}
	},
	RECT(R.drawable.ico_type_rect) {
		@Override
		public double baseValue(double t) {
			return (t - Math.floor(t)) < 0.5 ? 1 : 0.0;
		}
	};

	private final int imageRes;

	public int getImageRes() {
		return imageRes;
	}

	FunctionType(int imageRes) {
		this.imageRes = imageRes;
	}

	public abstract double baseValue(double t);
}
