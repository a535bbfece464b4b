package com.belvario.dnp3bean.app.internal.cli;

/** Thrown by an action that fails; {@link ActionExceptionHandler} prints its message. */
public class ActionException extends RuntimeException {

  public ActionException(String message) {
    super(message);
  }

  public ActionException(String message, Throwable cause) {
    super(message, cause);
  }
}
