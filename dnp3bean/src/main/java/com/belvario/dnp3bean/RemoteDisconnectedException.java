/*
 * An IOException subtype, so callers catching IOException also catch it; its four constructors
 * pass message and cause to IOException.
 */
package com.belvario.dnp3bean;

import java.io.IOException;

public class RemoteDisconnectedException extends IOException {

  public RemoteDisconnectedException() {
    super();
  }

  public RemoteDisconnectedException(String message) {
    super(message);
  }

  public RemoteDisconnectedException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemoteDisconnectedException(Throwable cause) {
    super(cause);
  }
}
