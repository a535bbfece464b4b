package com.belvario.dnp3bean.internal.util;

import java.nio.ByteBuffer;

public final class HexString {

  private HexString() {}

  /** Hex of the remaining bytes, e.g. "05 64 0A"; the buffer's position is left unchanged. */
  public static String fromBytes(ByteBuffer buffer) {
    StringBuilder sb = new StringBuilder(buffer.remaining() * 3);
    for (int i = buffer.position(); i < buffer.limit(); i++) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%02X", buffer.get(i)));
    }
    return sb.toString();
  }
}
