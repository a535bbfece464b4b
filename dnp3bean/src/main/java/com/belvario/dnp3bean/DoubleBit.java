package com.belvario.dnp3bean;

import java.nio.ByteBuffer;

/**
 * A double-bit state; the constants are in the order of their 2-bit codes. In the variations with
 * flags the code is bits 6 and 7 of the flags byte; packed variations are coded by {@link
 * PointMessage}.
 */
public enum DoubleBit implements Dnp3Value {
  INTERMEDIATE,
  DETERMINED_OFF,
  DETERMINED_ON,
  INDETERMINATE;

  private static final int STATE_SHIFT = 6;

  /** The 2-bit code, 0 to 3. */
  int code() {
    return ordinal();
  }

  /** Only the two lowest bits of the code are used. */
  static DoubleBit fromCode(int code) {
    return values()[code & 0b11];
  }

  /** Reads the state bits of the flags byte that was just read, without consuming anything. */
  static DoubleBit decode(ByteBuffer srcBuffer, Variation variation) {
    if (!variation.valueAndFlagsCodedInOneByte()) {
      throw new AssertionError("Unsupported variation for decoding: " + variation);
    }
    return fromCode(srcBuffer.get(srcBuffer.position() - 1) >> STATE_SHIFT);
  }

  /** Sets the state bits in the flags byte that was just written. */
  static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
    if (!variation.valueAndFlagsCodedInOneByte()) {
      throw new AssertionError("Unsupported variation for encoding: " + variation);
    }
    int pos = destBuffer.position() - 1;
    destBuffer.put(
        pos, (byte) (destBuffer.get(pos) | ((DoubleBit) dnp3Value).code() << STATE_SHIFT));
  }
}
