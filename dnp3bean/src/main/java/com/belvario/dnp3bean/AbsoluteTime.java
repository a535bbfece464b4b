package com.belvario.dnp3bean;

import java.nio.ByteBuffer;
import java.time.Instant;

/** A time and date: 48 bits of milliseconds since the epoch (1970-01-01T00:00:00Z). */
public final class AbsoluteTime implements Dnp3Value {
  private final Instant value;

  private AbsoluteTime(Instant value) {
    this.value = value;
  }

  public static AbsoluteTime valueOf(Instant value) {
    return new AbsoluteTime(value);
  }

  /** Reads 6 bytes, low 32 bits first. */
  static Instant decodeAbsoluteTime(ByteBuffer srcBuffer) {
    long low = srcBuffer.getInt() & 0xFFFF_FFFFL;
    long high = srcBuffer.getShort() & 0xFFFFL;
    return Instant.ofEpochMilli(high << 32 | low);
  }

  /** Writes the low 48 bits of the milliseconds, low 32 bits first. */
  static void encode(ByteBuffer destBuffer, Instant instant) {
    long millis = instant.toEpochMilli();
    destBuffer.putInt((int) millis);
    destBuffer.putShort((short) (millis >>> 32));
  }

  static AbsoluteTime decode(ByteBuffer srcBuffer, Variation variation) {
    return new AbsoluteTime(decodeAbsoluteTime(srcBuffer));
  }

  static void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value dnp3Value) {
    encode(destBuffer, ((AbsoluteTime) dnp3Value).value);
  }

  public Instant value() {
    return value;
  }

  @Override
  public String toString() {
    return value.toString();
  }
}
