package com.belvario.dnp3bean;

/** Listening for TCP connections could not be set up, e.g. the port is in use. */
public class ListeningEndPointException extends Exception {

  public ListeningEndPointException(String message) {
    super(message);
  }

  public ListeningEndPointException(String message, Throwable cause) {
    super(message, cause);
  }
}
