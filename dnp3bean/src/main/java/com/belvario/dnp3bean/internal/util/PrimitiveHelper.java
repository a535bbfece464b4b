/*
 * Narrowing conversions among double, float, long, int and short, paired with checks that report
 * whether a value fits. Casts from floating point to long or int rely on Java's rules: they
 * truncate toward zero, saturate at the target bounds and map NaN to 0. The integer-to-short and
 * long-to-int versions clamp explicitly, because a plain integer cast would wrap instead.
 */
package com.belvario.dnp3bean.internal.util;

public class PrimitiveHelper {

    public static long doubleToLongOrMinMax(double value) {
        // For example 1e30 gives Long.MAX_VALUE, -2.7 gives -2, and NaN gives 0.
        return (long) value;
    }

    public static int doubleToIntOrMinMax(double value) {
        return (int) value;
    }

    public static boolean doubleToIntOverflows(double value) {
        long valueAsLong = doubleToLongOrMinMax(value);
        // Going through long exposes values beyond int, e.g. 3e9 becomes 3000000000L, which
        // exceeds Integer.MAX_VALUE. NaN becomes 0 and so never counts as overflow.
        return valueAsLong > Integer.MAX_VALUE || valueAsLong < Integer.MIN_VALUE;
    }

    public static short doubleToShortOrMinMax(double value) {
        // The int cast saturates first, then the int is clamped, e.g. 1e10 becomes
        // Integer.MAX_VALUE and then Short.MAX_VALUE.
        return intToShortOrMinMax((int) value);
    }

    public static boolean doubleToShortOverflows(double value) {
        int valueAsInt = doubleToIntOrMinMax(value);
        return valueAsInt > Short.MAX_VALUE || valueAsInt < Short.MIN_VALUE;
    }

    public static float doubleToFloatOrInfinity(double value) {
        return (float) value;
    }

    public static boolean doubleToFloatOverflows(double value) {
        float floatValue = (float) value;
        // Finite doubles beyond the float range round to infinity, and an infinite input also
        // reports true. NaN reports false.
        return floatValue == Float.POSITIVE_INFINITY || floatValue == Float.NEGATIVE_INFINITY;
    }

    public static long floatToLongOrMinMax(float value) {
        return (long) value;
    }

    public static int floatToIntOrMinMax(float value) {
        return (int) value;
    }

    public static boolean floatToIntOverflows(float value) {
        long valueAsLong = floatToLongOrMinMax(value);
        return valueAsLong > Integer.MAX_VALUE || valueAsLong < Integer.MIN_VALUE;
    }

    public static short floatToShortOrMinMax(float value) {
        return intToShortOrMinMax((int) value);
    }

    public static boolean floatToShortOverflows(float value) {
        int valueAsInt = floatToIntOrMinMax(value);
        // A round trip through short changes the value only outside -32768 to 32767.
        return (short) valueAsInt != valueAsInt;
    }

    public static int longToIntOrMinMax(long value) {
        // Truncation changes the value only outside the int range; the sign of the original then
        // picks the bound.
        if (((int) value) != value) {
            return (value > Integer.MAX_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static short longToShortOrMinMax(long value) {
        if (((short) value) != value) {
            return (value > Short.MAX_VALUE) ? Short.MAX_VALUE : Short.MIN_VALUE;
        }
        return (short) value;
    }

    public static short intToShortOrMinMax(int value) {
        if (((short) value) != value) {
            // Checking value > 0 is enough because any overflowing positive int exceeds
            // Short.MAX_VALUE, e.g. 40000 gives 32767 and -40000 gives -32768.
            return (value > 0) ? Short.MAX_VALUE : Short.MIN_VALUE;
        }
        return (short) value;
    }

    public static boolean intToShortOverflows(int value) {
        return (short) value != value;
    }
}
