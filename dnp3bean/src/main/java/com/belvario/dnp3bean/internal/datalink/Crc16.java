package com.belvario.dnp3bean.internal.datalink;

import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;

/**
 * The DNP3 link layer CRC: polynomial 0x3D65 (bit-reversed 0xA6BC), initial value 0, complemented,
 * sent low byte first. Its check value for ASCII "123456789" is 0xEA82.
 */
public final class Crc16 {

  private static final int[] TABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int crc = i;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
      }
      TABLE[i] = crc;
    }
  }

  private Crc16() {}

  /** CRC of the numBytes bytes before the buffer's position; the position is not changed. */
  private static int compute(ByteBuffer buffer, int numBytes) {
    int crc = 0;
    for (int i = buffer.position() - numBytes; i < buffer.position(); i++) {
      crc = (crc >>> 8) ^ TABLE[(crc ^ buffer.get(i)) & 0xFF];
    }
    return ~crc & 0xFFFF;
  }

  /** Appends the CRC of the numBytes bytes before the position, low byte first. */
  public static void computeAndAppend(ByteBuffer buffer, int numBytes) {
    int crc = compute(buffer, numBytes);
    buffer.put((byte) crc);
    buffer.put((byte) (crc >>> 8));
  }

  /**
   * Checks the 2 CRC bytes at the position against the CRC of the numBytes bytes before it and
   * consumes them.
   */
  public static void checkCrc(ByteBuffer buffer, int numBytes) throws DecodingException {
    int expected = compute(buffer, numBytes);
    int received = (buffer.get() & 0xFF) | (buffer.get() & 0xFF) << 8;
    if (received != expected) {
      throw new DecodingException(String.format(
          "CRC mismatch, expected: 0x%04X, received: 0x%04X", expected, received));
    }
  }
}
