/*
 * Packs and unpacks the one-byte transport header. Flags and sequence number are split out by bit
 * masks: 0xC5 decodes to FIN, FIR and sequence 5.
 */
package com.belvario.dnp3bean.internal.datalink;

import java.nio.ByteBuffer;

/** The one-byte transport header: FIN 0x80, FIR 0x40, sequence number in the low 6 bits. */
public final class TransportHeader {

  private static final int FIN = 0x80;
  private static final int FIR = 0x40;
  private static final int SEQ_MASK = 0x3F;

  private final boolean fir;
  private final boolean fin;
  private final int sequenceNumber;

  public TransportHeader(boolean fir, boolean fin, int sequenceNumber) {
    this.fir = fir;
    this.fin = fin;
    this.sequenceNumber = sequenceNumber;
  }

  public TransportHeader(ByteBuffer buffer) {
    int b = buffer.get() & 0xFF;
    fin = (b & FIN) != 0;
    fir = (b & FIR) != 0;
    sequenceNumber = b & SEQ_MASK;
  }

  public void encode(ByteBuffer buffer) {
    // The sequence is masked to 6 bits, so 65 is written as 1 and 64 as 0.
    buffer.put((byte) ((fin ? FIN : 0) | (fir ? FIR : 0) | (sequenceNumber & SEQ_MASK)));
  }

  public boolean isFir() {
    return fir;
  }

  public boolean isFin() {
    return fin;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }
}
