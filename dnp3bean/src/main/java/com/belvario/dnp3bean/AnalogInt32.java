/*
 * Wraps a signed 32-bit value as an analog value. overflows() reports when a target variation is
 * too narrow, which here is only the int16 case. encode() writes the value as double, float, int32
 * or int16, and the int16 form goes through PrimitiveHelper. Buffer access follows the buffer's
 * byte order and advances its position by the encoded size.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.PrimitiveHelper;

import java.nio.ByteBuffer;

/**
 * A signed 32 bit integer.
 */
public final class AnalogInt32 implements AnalogValue {
    public static final int MIN_VALUE = Integer.MIN_VALUE;
    public static final int MAX_VALUE = Integer.MAX_VALUE;

    private final int value;

    private AnalogInt32(int value) {
        this.value = value;
    }

    public static AnalogInt32 valueOf(int value) {
        return new AnalogInt32(value);
    }

    /**
     * Integer.parseInt rejects text outside the int range with a NumberFormatException.
     */
    public static Dnp3Value valueOf(String s) {
        return AnalogInt32.valueOf(Integer.parseInt(s));
    }

    /**
     * Reads four bytes at the current position; the variation is not used.
     */
    static AnalogInt32 decode(ByteBuffer srcBuffer, Variation variation) {
        return new AnalogInt32(srcBuffer.getInt());
    }

    static void encodeInt32(ByteBuffer destBuffer, int value) {
        destBuffer.putInt(value);
    }

    static boolean overflows(Variation variation, Dnp3Value dnp3Value) {
        AnalogInt32 value = (AnalogInt32) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
            case ANALOG_FLOAT:
            case ANALOG_INT32:
                return false;
            case ANALOG_INT16:
                // For example, 40000 is above Short.MAX_VALUE (32767) and overflows, while -32768
                // still fits.
                return value.value > Short.MAX_VALUE || value.value < Short.MIN_VALUE;
            default:
                throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
        }
    }

    static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
        AnalogInt32 value = (AnalogInt32) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
                AnalogDouble.encodeDouble(destBuffer, value.value);
                break;
            case ANALOG_FLOAT:
                // The int is widened to float, which rounds values beyond 2^24, so 16777217 is
                // written as 16777216. overflows() checks only range, so it returns false for this
                // case.
                AnalogFloat.encodeFloat(destBuffer, value.value);
                break;
            case ANALOG_INT32:
                AnalogInt32.encodeInt32(destBuffer, value.value);
                break;
            case ANALOG_INT16:
                AnalogInt16.encodeInt16(destBuffer, PrimitiveHelper.intToShortOrMinMax(value.value));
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
        return value;
    }

    @Override
    public short shortValue() {
        // The narrowing keeps the low 16 bits, so 70000 gives 4464.
        return (short) value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
