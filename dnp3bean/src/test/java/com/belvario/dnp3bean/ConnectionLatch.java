package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens once a listening outstation has taken a connection. Until its connect call waits for one,
 * a listening end point closes what it accepts, so a master that connects at once may first see a
 * connection that closes again; tests wait for the one the outstation took.
 */
final class ConnectionLatch implements TcpConnectionListener {
  private final CountDownLatch connected = new CountDownLatch(1);

  void await() throws InterruptedException {
    assertTrue(connected.await(20, TimeUnit.SECONDS), "The outstation took no connection.");
  }

  @Override
  public void connected() {
    connected.countDown();
  }

  @Override
  public void connecting() {}

  @Override
  public void disconnected(String message) {}

  @Override
  public void connectingFailed(String message) {}
}
