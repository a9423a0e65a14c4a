/*
 * Returns a float's absolute value by negating values below zero.
 */
package com.ixneren.common.android;

public class NumberUtils {
	public static float abs(float value) {
		return value < 0 ? -value : value;
	}
}
