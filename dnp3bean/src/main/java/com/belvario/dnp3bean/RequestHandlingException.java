package com.belvario.dnp3bean;

/** A request the outstation cannot serve; it is answered with the given internal indication. */
final class RequestHandlingException extends Exception {

  private final InternalIndication internalIndication;

  RequestHandlingException(String message, InternalIndication internalIndication) {
    super(message);
    this.internalIndication = internalIndication;
  }

  InternalIndication internalIndication() {
    return internalIndication;
  }
}
