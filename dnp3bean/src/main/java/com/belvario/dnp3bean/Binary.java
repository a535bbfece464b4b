package com.belvario.dnp3bean;

import java.nio.ByteBuffer;

/**
 * A single bit state. In the variations with flags the value is bit 7 of the flags byte; packed
 * variations are coded bit by bit by {@link PointMessage}.
 */
public final class Binary implements Dnp3Value {
  public static final Binary TRUE = new Binary(true);
  public static final Binary FALSE = new Binary(false);

  private static final int STATE_BIT = 0b1000_0000;

  private final boolean value;

  private Binary(boolean value) {
    this.value = value;
  }

  public static Binary valueOf(boolean value) {
    return value ? TRUE : FALSE;
  }

  /** Accepts exactly "true" or "false". */
  public static Binary valueOf(String s) {
    if ("true".equals(s)) {
      return TRUE;
    }
    if ("false".equals(s)) {
      return FALSE;
    }
    throw new IllegalArgumentException("Not a binary value (true or false): " + s);
  }

  /** Reads the state bit of the flags byte that was just read, without consuming anything. */
  static Binary decode(ByteBuffer srcBuffer, Variation variation) {
    if (!variation.valueAndFlagsCodedInOneByte()) {
      throw new AssertionError("Unsupported variation for decoding: " + variation);
    }
    return valueOf((srcBuffer.get(srcBuffer.position() - 1) & STATE_BIT) != 0);
  }

  /** Sets the state bit in the flags byte that was just written. */
  static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
    if (!variation.valueAndFlagsCodedInOneByte()) {
      throw new AssertionError("Unsupported variation for encoding: " + variation);
    }
    if (((Binary) dnp3Value).value) {
      int pos = destBuffer.position() - 1;
      destBuffer.put(pos, (byte) (destBuffer.get(pos) | STATE_BIT));
    }
  }

  public boolean value() {
    return value;
  }

  @Override
  public String toString() {
    return Boolean.toString(value);
  }
}
