package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.TcpEndPointType;
import com.belvario.dnp3bean.internal.network.NetworkAssociation;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.ClosedException;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles DNP3 connection of a TCP association. Supports all TCP association types, i.e. client,
 * listening and dual-endpoint. A connection is either connected by the connector as a client
 * (using {@link InitiatingEndPoint}) or received by the connector (using {@link
 * ListeningEndPoint}). Once connected, a {@link TcpConnection} is handed over to the {@link
 * TcpAssociation}.
 */
public final class Connector {

  private static final Logger logger = Logger.getLogger(Connector.class.getName());

  private final ListeningEndPoint listeningEndPoint;
  private final InitiatingEndPoint initiatingEndPoint;
  private final TcpEndPointType tcpEndPointType;
  /**
   * Released either by an accepted connection or by close, so a non-initiating connect call never
   * waits forever.
   */
  private final CountDownLatch waitForListeningEndPointLatch = new CountDownLatch(1);

  private final Object lock = new Object();

  @GuardedBy("lock")
  private boolean connecting = false;

  @GuardedBy("lock")
  private TcpConnection listeningEndPointConnection = null;

  @GuardedBy("lock")
  private boolean closed = false;

  private Connector(
      TcpEndPointType tcpEndPointType,
      InitiatingEndPoint initiatingEndPoint,
      ListeningEndPoint listeningEndPoint) {
    this.tcpEndPointType = tcpEndPointType;
    this.listeningEndPoint = listeningEndPoint;
    this.initiatingEndPoint = initiatingEndPoint;
  }

  public static Connector create(
      String host,
      int port,
      InetAddress localAddress,
      TcpEndPointType tcpEndPointType,
      Duration reconnectInterval,
      ListeningEndPoint listeningEndPoint) {
    final InitiatingEndPoint initiatingEndPoint =
        tcpEndPointType.isInitiating()
            ? new InitiatingEndPoint(host, port, localAddress, reconnectInterval)
            : null;

    final Connector connector =
        new Connector(tcpEndPointType, initiatingEndPoint, listeningEndPoint);
    connector.start();
    return connector;
  }

  private void start() {
    if (tcpEndPointType.isListening()) {
      listeningEndPoint.startAccepting(new ListeningEndPointListener());
    }
  }

  public TcpConnection connect(
      boolean delayFirstConnectAttempt, NetworkAssociation.ConnectionListener connectionListener)
      throws ClosedException {

    synchronized (lock) {
      if (closed) {
        throw new ClosedException();
      }
      // Set before any waiting so an accepted socket arriving during the wait is kept instead of
      // being closed by the listener.
      connecting = true;
    }

    TcpConnection initiatedConnection = null;
    // With a dual endpoint both paths race; an accepted socket closes the initiating endpoint,
    // which ends connectAndRetry with ClosedException and leaves initiatedConnection null.
    if (tcpEndPointType.isInitiating()) {
      try {
        initiatedConnection =
            initiatingEndPoint.connectAndRetry(delayFirstConnectAttempt, connectionListener);
      } catch (ClosedException ignored) {
        // Closing the initiating end point is equivalent to this connection never having been
        // established as we want to prefer a connection established by the other end.
      }
    } else {
      try {
        waitForListeningEndPointLatch.await();
      } catch (InterruptedException ignored) {
        throw new AssertionError();
      }
    }

    // Both outcomes are resolved under the lock so a concurrent onConnect or close sees a
    // consistent connecting flag.
    synchronized (lock) {
      connecting = false;

      if (closed) {
        // Neither connection is handed over, so neither may stay open.
        if (initiatedConnection != null) {
          initiatedConnection.close();
        }
        if (listeningEndPointConnection != null) {
          listeningEndPointConnection.close();
        }
        throw new ClosedException();
      }
      if (initiatedConnection != null) {
        // If both ends connected, the initiated connection wins and the accepted socket is closed.
        if (listeningEndPointConnection != null) {
          if (logger.isLoggable(Level.FINEST)) {
            logger.finest(
                "Closing accepted socket connection" + " because connection was already initiated.");
          }
          listeningEndPointConnection.close();
        }
        return initiatedConnection;
      } else {
        // A null initiatedConnection here means an accepted connection was stored, since closed
        // was checked just above.
        assert listeningEndPointConnection != null;
        return this.listeningEndPointConnection;
      }
    }
  }

  /**
   * Idempotent; wakes a connect call that is blocked, either by closing the initiating endpoint or
   * by releasing the latch.
   */
  public void close() {
    synchronized (lock) {
      if (closed) {
        return;
      }

      closed = true;

      if (connecting) {
        if (tcpEndPointType.isInitiating()) {
          initiatingEndPoint.close();
        } else {
          waitForListeningEndPointLatch.countDown();
        }
      }

      if (tcpEndPointType.isListening()) {
        listeningEndPoint.stopAccepting();
      }
    }
  }

  /**
   * Runs on the accepting thread; only keeps a socket while a connect call is waiting for one, and
   * only the first one it gets.
   */
  private class ListeningEndPointListener implements ListeningEndPoint.Listener {

    @Override
    public void onConnect(Socket socket) {
      synchronized (lock) {
        if (!connecting || listeningEndPointConnection != null) {
          if (logger.isLoggable(Level.FINEST)) {
            logger.finest(
                "Closing accepted socket connection from "
                    + socket.getInetAddress()
                    + " because currently not waiting for connections.");
          }
          CloseHelper.closeOrLog(socket);
          return;
        }

        try {
          // If TcpConnection fails it has already closed the socket, so nothing else needs closing
          // here.
          Connector.this.listeningEndPointConnection = new TcpConnection(socket);
        } catch (IOException ex) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Closing accepted socket: " + ex.getMessage());
          }
          return;
        }

        // Ends the wait in connect: for a dual endpoint by aborting the outgoing attempt,
        // otherwise by releasing the latch.
        if (tcpEndPointType.isInitiating()) {
          initiatingEndPoint.close();
        } else {
          waitForListeningEndPointLatch.countDown();
        }
      }
    }
  }
}
