/*
 * Wraps a float as an analog value that can be read from or written to a ByteBuffer in any of the
 * four analog encodings. overflows() tells whether the value fits the integer width of a target
 * variation, and encode() then writes it as double, float, int32 or int16, with the integer forms
 * going through PrimitiveHelper. Reads and writes use the buffer's byte order and advance its
 * position by the encoded size.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.PrimitiveHelper;

import java.nio.ByteBuffer;

/**
 * A float.
 */
public final class AnalogFloat implements AnalogValue {
    private final float value;

    private AnalogFloat(float value) {
        this.value = value;
    }

    public static AnalogFloat valueOf(float value) {
        return new AnalogFloat(value);
    }

    /**
     * The variation is not consulted: four bytes are read at the current position, and if fewer
     * remain a BufferUnderflowException is raised.
     */
    static AnalogFloat decode(ByteBuffer srcBuffer, Variation variation) {
        return new AnalogFloat(srcBuffer.getFloat());
    }

    static void encodeFloat(ByteBuffer destBuffer, float value) {
        destBuffer.putFloat(value);
    }

    public static Dnp3Value valueOf(String s) {
        return AnalogFloat.valueOf(Float.parseFloat(s));
    }

    static boolean overflows(Variation variation, Dnp3Value dnp3Value) {
        AnalogFloat value = (AnalogFloat) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
            case ANALOG_FLOAT:
                return false;
            case ANALOG_INT32:
                // Casting through long lets a float beyond the int range be compared; for example,
                // 3.0e9f becomes 3000000000, which exceeds Integer.MAX_VALUE. NaN casts to 0, so
                // it never counts as overflowing.
                long valueAsLong = (long) value.value;
                return valueAsLong > Integer.MAX_VALUE || valueAsLong < Integer.MIN_VALUE;
            case ANALOG_INT16:
                // Fractions truncate toward zero, so 32767.9f casts to 32767 and fits, while
                // 32768.0f does not.
                int valueAsInt = (int) value.value;
                return valueAsInt > Short.MAX_VALUE || valueAsInt < Short.MIN_VALUE;
            default:
                throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
        }
    }

    static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
        AnalogFloat value = (AnalogFloat) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
                AnalogDouble.encodeDouble(destBuffer, value.value);
                break;
            case ANALOG_FLOAT:
                AnalogFloat.encodeFloat(destBuffer, value.value);
                break;
            case ANALOG_INT32:
                AnalogInt32.encodeInt32(destBuffer, PrimitiveHelper.floatToIntOrMinMax(value.value));
                break;
            case ANALOG_INT16:
                AnalogInt16.encodeInt16(destBuffer, PrimitiveHelper.floatToShortOrMinMax(value.value));
                break;
            default:
                throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
        }
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public short shortValue() {
        // The narrowing goes from float to int and then to short, and it wraps, so 40000f gives
        // -25536 here.
        return (short) value;
    }

    public float value() {
        return value;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
