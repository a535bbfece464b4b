/*
 * Holds a double-precision analog value and codes it on the wire. decode reads eight bytes as a
 * double, while encode and overflows accept any of the four analog variations and convert the
 * double to that variation's type. overflows lets a caller check, before encoding, whether the
 * value fits the target type. The primitive accessors narrow with plain Java casts.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.PrimitiveHelper;

import java.nio.ByteBuffer;

/**
 * A double.
 */
public final class AnalogDouble implements AnalogValue {
    private final double value;

    private AnalogDouble(double value) {
        this.value = value;
    }

    public static AnalogDouble valueOf(double value) {
        return new AnalogDouble(value);
    }

    public static Dnp3Value valueOf(String s) {
        // Accepts forms such as "4.5" or "1e3"; bad text throws NumberFormatException.
        return AnalogDouble.valueOf(Double.parseDouble(s));
    }

    static AnalogDouble decode(ByteBuffer srcBuffer, Variation variation) {
        // Reads eight bytes in the buffer's current byte order.
        return new AnalogDouble(srcBuffer.getDouble());
    }

    static void encodeDouble(ByteBuffer destBuffer, double value) {
        destBuffer.putDouble(value);
    }

    /**
     * Reports whether the value falls outside the range of the target variation's wire type.
     */
    static boolean overflows(Variation variation, Dnp3Value dnp3Value) {
        AnalogDouble value = (AnalogDouble) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
                // A double always fits a double variation.
                return false;
            case ANALOG_FLOAT:
                return PrimitiveHelper.doubleToFloatOverflows(value.value);
            case ANALOG_INT32:
                return PrimitiveHelper.doubleToIntOverflows(value.value);
            case ANALOG_INT16:
                return PrimitiveHelper.doubleToShortOverflows(value.value);
            default:
                throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
        }
    }

    static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
        AnalogDouble value = (AnalogDouble) dnp3Value;
        switch (variation.dpType()) {
            case ANALOG_DOUBLE:
                encodeDouble(destBuffer, value.value);
                break;
            case ANALOG_FLOAT:
                AnalogFloat.encodeFloat(
                        destBuffer, PrimitiveHelper.doubleToFloatOrInfinity(value.value));
                break;
            case ANALOG_INT32:
                // Out-of-range values are clamped to the int32 bounds rather than wrapped.
                AnalogInt32.encodeInt32(
                        destBuffer, PrimitiveHelper.doubleToIntOrMinMax(value.value));
                break;
            case ANALOG_INT16:
                AnalogInt16.encodeInt16(
                        destBuffer, PrimitiveHelper.doubleToShortOrMinMax(value.value));
                break;
            default:
                throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
        }
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int intValue() {
        // A Java cast truncates toward zero and saturates, so 3.9 gives 3, -3.9 gives -3 and NaN
        // gives 0.
        return (int) value;
    }

    @Override
    public short shortValue() {
        // Java narrows through int and then keeps the low 16 bits, so 40000.0 gives -25536, unlike
        // the clamping in encode.
        return (short) value;
    }

    public double value() {
        return value;
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
