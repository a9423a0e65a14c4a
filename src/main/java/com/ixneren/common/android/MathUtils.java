package com.ixneren.common.android;

public class MathUtils {
	/**
	 * Maps value from the range [fromStart, fromEnd] to the range [toStart, toEnd].
	 */
	public static float remap(float fromStart, float fromEnd, float value, float toStart, float toEnd) {
		// Not clamped: values outside the source range extrapolate, e.g. remap(0, 10, 5, 100, 200)
		// is 150.
		return toStart + (value - fromStart) * (toEnd - toStart) / (fromEnd - fromStart);
	}
}
