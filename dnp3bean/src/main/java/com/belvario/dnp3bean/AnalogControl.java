/*
 * Models analog output control values and converts them to and from wire bytes. decode picks the
 * matching analog value decoder from the variation's type and then reads one unsigned status byte.
 * encode writes the value converted to the variation's type and then the status byte. of wraps a
 * plain analog value with status 0 and chooses the subclass from the value's class. The four
 * subclasses add no behavior; they only give each control type its own class.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.PrimitiveHelper;

import java.nio.ByteBuffer;

/**
 * An analog output control value (group 41): the analog value, in the variation's wire type,
 * followed by a control status byte (0 = success). Each subclass is the value of one {@link
 * DpType}{@code .ANALOG_CONTROL_*} type.
 */
public abstract class AnalogControl implements Dnp3Value {
  private final AnalogValue value;
  private final int status;

  private AnalogControl(AnalogValue value, int status) {
    this.value = value;
    this.status = status;
  }

  /** The control of the type matching the value's type, with status 0. */
  static Dnp3Value of(AnalogValue value) {
    if (value instanceof AnalogInt16) {
      return new OfInt16(value, 0);
    }
    if (value instanceof AnalogInt32) {
      return new OfInt32(value, 0);
    }
    if (value instanceof AnalogFloat) {
      return new OfFloat(value, 0);
    }
    if (value instanceof AnalogDouble) {
      return new OfDouble(value, 0);
    }
    // Any other AnalogValue implementation is rejected.
    throw new IllegalArgumentException("Unsupported analog value: " + value);
  }

  static AnalogControl decode(ByteBuffer srcBuffer, Variation variation) {
    switch (variation.dpType()) {
      case ANALOG_CONTROL_INT16:
        // Java evaluates arguments left to right, so the value is read before the status byte, in
        // wire order.
        return new OfInt16(AnalogInt16.decode(srcBuffer, variation), decodeStatus(srcBuffer));
      case ANALOG_CONTROL_INT32:
        return new OfInt32(AnalogInt32.decode(srcBuffer, variation), decodeStatus(srcBuffer));
      case ANALOG_CONTROL_FLOAT:
        return new OfFloat(AnalogFloat.decode(srcBuffer, variation), decodeStatus(srcBuffer));
      case ANALOG_CONTROL_DOUBLE:
        return new OfDouble(AnalogDouble.decode(srcBuffer, variation), decodeStatus(srcBuffer));
      default:
        throw new AssertionError("Unsupported type for decoding: " + variation.dpType());
    }
  }

  private static int decodeStatus(ByteBuffer srcBuffer) {
    // The mask gives 0 to 255, so a byte of 0xFF reads as 255, not -1.
    return srcBuffer.get() & 0xFF;
  }

  static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
    AnalogControl control = (AnalogControl) dnp3Value;
    // The variation, not the subclass, picks the wire type, so any control can be written in any
    // of the four types; integer types go through the OrMinMax helpers.
    double value = control.value.doubleValue();
    switch (variation.dpType()) {
      case ANALOG_CONTROL_INT16:
        AnalogInt16.encodeInt16(destBuffer, PrimitiveHelper.doubleToShortOrMinMax(value));
        break;
      case ANALOG_CONTROL_INT32:
        AnalogInt32.encodeInt32(destBuffer, PrimitiveHelper.doubleToIntOrMinMax(value));
        break;
      case ANALOG_CONTROL_FLOAT:
        // The float case takes the value's own floatValue instead of the double.
        AnalogFloat.encodeFloat(destBuffer, control.value.floatValue());
        break;
      case ANALOG_CONTROL_DOUBLE:
        AnalogDouble.encodeDouble(destBuffer, value);
        break;
      default:
        throw new AssertionError("Unsupported type for encoding: " + variation.dpType());
    }
    // Only the low byte of the status is written, after the value.
    destBuffer.put((byte) control.status);
  }

  /** The control status; 0 is success. */
  public int status() {
    return status;
  }

  @Override
  public String toString() {
    // Printed by the master, for example "1 [status 4]" in a select error.
    return value + " [status " + status + "]";
  }

  /** Control of a 16 bit integer. */
  public static final class OfInt16 extends AnalogControl {
    private OfInt16(AnalogValue value, int status) {
      super(value, status);
    }
  }

  /** Control of a 32 bit integer. */
  public static final class OfInt32 extends AnalogControl {
    private OfInt32(AnalogValue value, int status) {
      super(value, status);
    }
  }

  /** Control of a float. */
  public static final class OfFloat extends AnalogControl {
    private OfFloat(AnalogValue value, int status) {
      super(value, status);
    }
  }

  /** Control of a double. */
  public static final class OfDouble extends AnalogControl {
    private OfDouble(AnalogValue value, int status) {
      super(value, status);
    }
  }
}
