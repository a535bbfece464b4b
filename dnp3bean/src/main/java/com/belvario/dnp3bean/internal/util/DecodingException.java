package com.belvario.dnp3bean.internal.util;

/** Received bytes that cannot be decoded. */
public class DecodingException extends Exception {

  public DecodingException(String message) {
    super(message);
  }
}
