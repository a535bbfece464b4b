/*
 * Wraps a signed 16-bit value as an analog value. Every other analog encoding is at least as wide,
 * so encode() writes it as double, float, int32 or int16 without conversion helpers, and
 * overflows() always answers false. Reads and writes use the buffer's byte order and move its
 * position by the encoded size.
 */
package com.belvario.dnp3bean;

import java.nio.ByteBuffer;

/**
 * A signed 16 bit integer.
 */
public final class AnalogInt16 implements AnalogValue {
    public static final short MIN_VALUE = Short.MIN_VALUE;
    public static final short MAX_VALUE = Short.MAX_VALUE;

    private final short value;

    private AnalogInt16(short value) {
        this.value = value;
    }

    public static AnalogInt16 valueOf(short value) {
        return new AnalogInt16(value);
    }

    /**
     * Short.parseShort rejects text outside -32768..32767 with a NumberFormatException instead of
     * wrapping.
     */
    public static Dnp3Value valueOf(String s) {
        return AnalogInt16.valueOf(Short.parseShort(s));
    }

    /**
     * Reads two bytes at the current position; the variation is ignored.
     */
    static AnalogInt16 decode(ByteBuffer srcBuffer, Variation variation) {
        return new AnalogInt16(srcBuffer.getShort());
    }

    static void encodeInt16(ByteBuffer destBuffer, short value) {
        destBuffer.putShort(value);
    }

    static boolean overflows(Variation variation, Dnp3Value dnp3Value) {
        return false; // all other integer types are bigger and values do therefore not overflow
    }

    static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
        AnalogInt16 value = (AnalogInt16) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
                AnalogDouble.encodeDouble(destBuffer, value.value);
                break;
            case ANALOG_FLOAT:
                AnalogFloat.encodeFloat(destBuffer, value.value);
                break;
            case ANALOG_INT32:
                AnalogInt32.encodeInt32(destBuffer, value.value);
                break;
            case ANALOG_INT16:
                // Each target width holds every short exactly, so the widened value written for
                // double, float or int32 decodes back to the same number.
                encodeInt16(destBuffer, value.value);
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
        return value;
    }

    @Override
    public String toString() {
        return Short.toString(value);
    }
}
