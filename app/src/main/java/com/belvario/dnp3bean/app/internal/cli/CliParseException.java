package com.belvario.dnp3bean.app.internal.cli;

/** Thrown when an argument parsed by the command line is not valid. */
public class CliParseException extends RuntimeException {

  public CliParseException(String message) {
    super(message);
  }
}
