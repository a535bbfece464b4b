package com.belvario.dnp3bean.internal.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

// not thread safe
public final class StartBytesReader {

  private static final Logger logger = Logger.getLogger(StartBytesReader.class.getName());

  private final byte[] startBytes;
  private final ByteBuffer discardedBytesBuffer;
  private final DataInputStream is;

  public StartBytesReader(byte[] startBytes, int discardedBytesBufferSize, DataInputStream is) {
    this.startBytes = startBytes;
    discardedBytesBuffer = ByteBuffer.allocate(discardedBytesBufferSize);
    this.is = is;
  }

  /**
   * Blocks until the full start sequence is read; stream EOF ends it with EOFException.
   */
  public void readStartBytes(ByteBuffer destBuffer) throws IOException {
    while (!attemptReadStartBytes(destBuffer)) {
      // continue trying to find start bytes
    }

    // Flushes discarded bytes the buffer did not fill, so every discarded byte is reported.
    if (discardedBytesBuffer.position() != 0) {
      logAndDiscardBytes();
    }
  }

  private boolean attemptReadStartBytes(ByteBuffer destBuffer) throws IOException {
    for (int i = 0; i < startBytes.length; i++) {
      byte b = is.readByte();
      if (b != startBytes[i]) {
        for (int j = 0; j < i; j++) { // discard the valid start bytes found so far
          saveDiscardedByte(startBytes[j]);
        }
        // A bad byte that is the first start byte begins the sequence anew, e.g. start AB on
        // input AAB discards one A and matches AB.
        if (b == startBytes[0]) {
          i = 0;
          continue;
        }
        saveDiscardedByte(b);
        return false;
      }
    }
    destBuffer.put(startBytes);
    return true;
  }


  private void saveDiscardedByte(byte b) {
    discardedBytesBuffer.put(b);
    // Reports and empties the buffer when full, so its size only bounds the batch size, not the
    // bytes skipped.
    if (!discardedBytesBuffer.hasRemaining()) {
      logAndDiscardBytes();
    }
  }

  private void logAndDiscardBytes() {
    if (logger.isLoggable(Level.INFO)) {
      logger.info("Discarded " + discardedBytesBuffer.position() + " bytes while waiting for start bytes.");
    }
    if (logger.isLoggable(Level.FINEST)) {
      // Flips only to dump; clear() after it resets state whether or not it was flipped.
      discardedBytesBuffer.flip();
      logger.finest("Discarded bytes: " + HexString.fromBytes(discardedBytesBuffer));
    }
    discardedBytesBuffer.clear();
  }

}
