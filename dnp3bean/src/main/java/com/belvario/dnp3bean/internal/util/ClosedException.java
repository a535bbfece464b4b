package com.belvario.dnp3bean.internal.util;

/** Thrown by an operation that was ended because its owner was closed. */
public class ClosedException extends Exception {

  public ClosedException() {
    super();
  }
}
