package com.belvario.dnp3bean.internal.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ByteStreamHelper {

  private ByteStreamHelper() {}

  /** Reads exactly len bytes into b at off, blocking as needed. */
  public static void readFully(InputStream is, byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = is.read(b, off, len);
      if (n < 0) {
        throw new EOFException("Connection closed by remote end.");
      }
      off += n;
      len -= n;
    }
  }
}
