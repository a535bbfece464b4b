/*
 * Converts the one-byte application control field between its wire form and five fields: four
 * flags, each held in its own bit, and a four-bit sequence number.
 */
package com.belvario.dnp3bean.internal.applicationlayer;

import java.nio.ByteBuffer;

/** The application control byte: FIR 0x80, FIN 0x40, CON 0x20, UNS 0x10, sequence number 0-15. */
public final class ApplicationControlField {

  private static final int FIR = 0x80;
  private static final int FIN = 0x40;
  private static final int CON = 0x20;
  private static final int UNS = 0x10;
  private static final int SEQ_MASK = 0x0F;

  public final boolean fir;
  public final boolean fin;
  public final boolean con;
  public final boolean uns;
  public final int seq;

  public ApplicationControlField(ByteBuffer srcBuffer) {
    int b = srcBuffer.get() & 0xFF;
    fir = (b & FIR) != 0;
    fin = (b & FIN) != 0;
    con = (b & CON) != 0;
    uns = (b & UNS) != 0;
    seq = b & SEQ_MASK;
  }

  public ApplicationControlField(boolean fir, boolean fin, boolean con, boolean uns, int seq) {
    this.fir = fir;
    this.fin = fin;
    this.con = con;
    this.uns = uns;
    this.seq = seq;
  }

  public void encode(ByteBuffer destBuffer) {
    // Masking seq keeps it in the low four bits, so a seq of 17 is written as 1 and can never set
    // a flag bit.
    destBuffer.put((byte) ((fir ? FIR : 0) | (fin ? FIN : 0) | (con ? CON : 0) | (uns ? UNS : 0)
        | (seq & SEQ_MASK)));
  }
}
