/*
 * Opens outgoing TCP connections to one fixed host and port from a chosen local address, retrying
 * after each failure until one succeeds or close is called. connectAndRetry calls connect in a
 * loop, reports each failure to the listener and then waits out the reconnect interval on
 * closedLatch. close counts that latch down so a pending wait ends at once, and it closes any
 * socket still being connected so a blocked connect call fails. The lock guards the closed flag
 * and the in-progress socket, which is the state shared between the connecting thread and close.
 */
package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.internal.network.NetworkAssociation;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.ClosedException;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Endpoint for the client end of a TCP connection. */
public final class InitiatingEndPoint {

  private final String host;
  private final int port;
  private final InetAddress localAddress;
  private final Duration reconnectInterval;
  /**
   * Counted down only by close, so waiting on it with a timeout acts as a sleep that close can cut
   * short.
   */
  private final CountDownLatch closedLatch;
  private final Object lock = new Object();

  @GuardedBy("lock")
  private boolean closed = false;

  @GuardedBy("lock")
  private Socket connectingSocket;

  public InitiatingEndPoint(
      String host, int port, InetAddress localAddress, Duration reconnectInterval) {

    this.host = host;
    this.port = port;
    this.localAddress = localAddress;
    this.reconnectInterval = reconnectInterval;

    closedLatch = new CountDownLatch(1);
  }

  public TcpConnection connectAndRetry(
      boolean delayFirstConnectAttempt, NetworkAssociation.ConnectionListener connectionListener)
      throws ClosedException {

    // When set, a full interval passes before the first attempt, and a close during that wait ends
    // the call with ClosedException.
    if (delayFirstConnectAttempt) {
      sleepReconnectInterval();
    }
    while (true) {
      try {
        return connect(connectionListener);
      } catch (IOException ex) {
        // A ConnectException gets fixed text; any other IOException passes its own message to the
        // listener.
        if (ex instanceof ConnectException) {
          connectionListener.connectingFailed("Connection refused");
        } else {
          connectionListener.connectingFailed(ex.getMessage());
        }
        // There is no attempt limit: the loop ends only on a connection or a ClosedException
        // thrown by the wait or by connect.
        sleepReconnectInterval();
      }
    }
  }

  private void sleepReconnectInterval() throws ClosedException {
    boolean latchClosed;
    try {
      // await returns true only if close counted the latch down. With a 5 s interval and no close,
      // it returns false after 5 s and the loop makes another attempt.
      latchClosed = closedLatch.await(reconnectInterval.toNanos(), TimeUnit.NANOSECONDS);
    } catch (InterruptedException ignored) {
      throw new AssertionError();
    }
    if (latchClosed) {
      throw new ClosedException();
    }
  }

  private TcpConnection connect(NetworkAssociation.ConnectionListener connectionListener)
      throws IOException, ClosedException {

    Socket localConnectingSocket;
    synchronized (lock) {
      if (closed) {
        throw new ClosedException();
      }
      // The socket is published under the lock before the blocking calls, so a concurrent close
      // can find it and close it.
      connectingSocket = new Socket();
      localConnectingSocket = connectingSocket;
    }

    connectionListener.connecting();

    TcpConnection tcpConnection;
    try {
      localConnectingSocket.setTcpNoDelay(true);
      // Port 0 lets the system choose a free local port; only the local address is fixed.
      localConnectingSocket.bind(new InetSocketAddress(localAddress, 0));
      localConnectingSocket.connect(new InetSocketAddress(host, port));
      tcpConnection = new TcpConnection(localConnectingSocket);
    } catch (IOException ex) {
      synchronized (lock) {
        // If closed is set, the failure came from close shutting the socket, so it is reported as
        // ClosedException rather than as a failed attempt.
        if (closed) {
          throw new ClosedException();
        }
      }
      CloseHelper.closeOrLog(localConnectingSocket);
      throw ex;
    }

    synchronized (lock) {
      // If close() was called meanwhile, it has already closed the connecting socket.
      if (closed) {
        throw new ClosedException();
      }
      // Clearing the field means a later close leaves this socket alone; the returned connection
      // now belongs to the caller.
      connectingSocket = null;
    }

    return tcpConnection;
  }

  public void close() {
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      // This wakes a retry loop that is waiting in sleepReconnectInterval.
      closedLatch.countDown();

      if (connectingSocket != null) {
        CloseHelper.closeOrLog(connectingSocket);
      }
    }
  }
}
