package com.belvario.dnp3bean;

/** How the TCP connection is made: by connecting, by accepting, or both (dual end point). */
public enum TcpEndPointType {
  INITIATING(true, false),
  LISTENING(false, true),
  DUAL(true, true);

  private final boolean initiating;
  private final boolean listening;

  TcpEndPointType(boolean initiating, boolean listening) {
    this.initiating = initiating;
    this.listening = listening;
  }

  public boolean isInitiating() {
    return initiating;
  }

  public boolean isListening() {
    return listening;
  }
}
