package com.belvario.dnp3bean;

/** Notified of the TCP connection state of a master or outstation. */
public interface TcpConnectionListener {

  /** A connection attempt starts. */
  void connecting();

  /** A connection is established and can be used. */
  void connected();

  /** An established connection was lost; a new one will be attempted. */
  void disconnected(String message);

  /** A connection attempt failed; it will be retried after the reconnect interval. */
  void connectingFailed(String message);
}
