package com.belvario.dnp3bean.internal.util;

public class PrimitiveConverter {

	public static int doubleToIntOrMinMax(double value) {
		// Java's narrowing cast already saturates, so NaN gives 0 and out-of-range values give the
		// int min or max.
		return (int) value;
	}

	public static short doubleToShortOrMinMax(double value) {
		return intToShortOrMinMax((int) value);
	}

	public static float doubleToFloatOrMinMax(double value) {
		return (float) value;
	}

	public static int floatToIntOrMinMax(float value) {
		return (int) value;
	}

	public static short floatToShortOrMinMax(float value) {
		return intToShortOrMinMax((int) value);
	}

	/**
	 * Converts a <code>long</code> into an <code>int</code> without overflowing.
	 *
	 * @param value
	 *            the long value
	 * @return an <code>int</code> representation of <code>value</code>, min or max value if it
	 *         overflows
	 */
	public static int longToIntOrMinMax(long value) {
		// The cast round-trips only when value fits in an int; otherwise clamp by sign, e.g.
		// 3000000000 gives Integer.MAX_VALUE.
		if ((int) value != value) {
			return (value > Integer.MAX_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		}
		return (int) value;
	}

	/**
	 * Converts a <code>long</code> into a <code>short</code> without overflowing.
	 *
	 * @param value
	 *            the long value
	 * @return a <code>short</code> representation of <code>value</code>, min or max value if it
	 *         overflows
	 */
	public static short longToShortOrMinMax(long value) {
		// The cast round-trips only for values within short range, so any other long is clamped by
		// sign.
		if ((short) value != value) {
			return (value > Short.MAX_VALUE) ? Short.MAX_VALUE : Short.MIN_VALUE;
		}
		return (short) value;
	}

	/**
	 * Converts an <code>int</code> into a <code>short</code> without overflowing.
	 *
	 * @param value
	 *            the <code>int</code> value
	 * @return a <code>short</code> representation of <code>value</code>, min or max value if it
	 *         overflows
	 */
	public static short intToShortOrMinMax(int value) {
		// Example: 40000 does not round-trip, so it yields 32767; -40000 yields -32768.
		if ((short) value != value) {
			return (value > 0) ? Short.MAX_VALUE : Short.MIN_VALUE;
		}
		return (short) value;
	}

}
