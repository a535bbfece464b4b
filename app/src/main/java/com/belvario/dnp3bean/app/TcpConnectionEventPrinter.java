/*
 * Reports TCP connection state changes by printing one console line per event, with any supplied
 * message shown in single quotes.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.TcpConnectionListener;

public class TcpConnectionEventPrinter implements TcpConnectionListener {
  public void connecting() {
    System.out.println("Connecting...");
  }

  public void connected() {
    System.out.println("Connected.");
  }

  public void disconnected(String message) {
    System.out.println("Disconnected: '" + message + "'");
  }

  public void connectingFailed(String message) {
    System.out.println("Connecting failed: '" + message + "'");
  }
}
