/*
 * Runs a loop on one executor thread that takes a fresh association from the supplier, connects
 * it, passes each received fragment to the handler and, after a loss, closes it and starts over.
 * The lock guards the current association and the connected and closed flags, which send and close
 * use from other threads; network calls run outside it.
 */
package com.belvario.dnp3bean.internal.applicationlayer;

import com.belvario.dnp3bean.RemoteDisconnectedException;
import com.belvario.dnp3bean.TcpConnectionListener;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.network.NetworkAssociation;
import com.belvario.dnp3bean.internal.util.ClosedException;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Keeps one data link association connected: connects it, hands every received message fragment
 * to the fragment handler and, when the connection is lost, closes it and connects a new one from
 * the supplier after the reconnect interval. Runs on one thread of the given executor until
 * closed.
 */
public final class DataLinkAssociationManager {

  private static final Logger logger = Logger.getLogger(DataLinkAssociationManager.class.getName());

  /**
   * Reused for every fragment on the run thread; multi-byte fields in it are read little-endian.
   */
  private final ByteBuffer receiveBuffer;
  // may be null
  private final TcpConnectionListener listener;
  private final Supplier<DataLinkAssociation> dataLinkAssociationSupplier;
  private final Consumer<ByteBuffer> fragmentHandler;
  private final Object lock = new Object();

  @GuardedBy("lock")
  private DataLinkAssociation dataLinkAssociation = null;

  @GuardedBy("lock")
  private boolean connected = false;

  @GuardedBy("lock")
  private boolean closed = false;

  public DataLinkAssociationManager(
      int maxReceiveMessageFragmentSize,
      TcpConnectionListener listener,
      ExecutorService executor,
      Supplier<DataLinkAssociation> dataLinkAssociationSupplier,
      Consumer<ByteBuffer> fragmentHandler) {
    receiveBuffer = ByteBuffer.allocate(maxReceiveMessageFragmentSize);
    receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
    this.listener = listener;
    this.dataLinkAssociationSupplier = dataLinkAssociationSupplier;
    this.fragmentHandler = fragmentHandler;
    // Starting the loop last means every field is set before the run thread reads it.
    executor.execute(this::run);
  }

  /**
   * Sends one message fragment over the current connection.
   *
   * @throws RemoteDisconnectedException if there is no connection
   */
  public void send(ByteBuffer fragment) throws IOException {
    final DataLinkAssociation localDataLinkAssociation;
    synchronized (lock) {
      if (!connected) {
        throw new RemoteDisconnectedException("Not connected.");
      }
      // The association is read under the lock but used outside it, so a slow send does not hold
      // the lock against close or the run loop.
      localDataLinkAssociation = dataLinkAssociation;
    }
    localDataLinkAssociation.send(fragment);
  }

  /** Idempotent; ends a pending connect or receive and no new connection is made. */
  public void close() {
    final DataLinkAssociation localDataLinkAssociation;
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      connected = false;
      localDataLinkAssociation = dataLinkAssociation;
    }
    // Null when close comes before the first association is taken; closing outside the lock ends a
    // blocking connect or receive on the run thread.
    if (localDataLinkAssociation != null) {
      localDataLinkAssociation.close();
    }
  }

  private void run() {
    boolean delayFirstConnectAttempt = false;
    while (true) {
      final DataLinkAssociation localDataLinkAssociation = dataLinkAssociationSupplier.get();
      synchronized (lock) {
        // A close that came while the supplier ran closed only the previous association, so the
        // new one is closed here.
        if (closed) {
          localDataLinkAssociation.close();
          return;
        }
        dataLinkAssociation = localDataLinkAssociation;
      }

      try {
        localDataLinkAssociation.connect(delayFirstConnectAttempt, new ConnectionListener());
      } catch (ClosedException e) {
        // only close() closes the association while connecting
        return;
      }

      synchronized (lock) {
        // Connect may finish just as close runs; returning here leaves connected false and reports
        // no connection.
        if (closed) {
          return;
        }
        connected = true;
      }
      if (listener != null) {
        listener.connected();
      }

      final String message = receiveUntilDisconnected(localDataLinkAssociation);

      synchronized (lock) {
        connected = false;
        // After close, close itself has closed the association, so no disconnected event or
        // reconnect follows.
        if (closed) {
          return;
        }
      }
      localDataLinkAssociation.close();
      if (listener != null) {
        listener.disconnected(message);
      }
      // Every connect after a lost connection is asked to delay its first attempt; only the very
      // first connect is not.
      delayFirstConnectAttempt = true;
    }
  }

  /** Returns the reason once the connection is lost. */
  private String receiveUntilDisconnected(DataLinkAssociation localDataLinkAssociation) {
    while (true) {
      receiveBuffer.clear();
      try {
        localDataLinkAssociation.receive(receiveBuffer);
      } catch (EOFException e) {
        return "Connection closed by remote end.";
      } catch (IOException e) {
        // An IOException may carry no message, so its string form is the reason then.
        return e.getMessage() != null ? e.getMessage() : e.toString();
      }
      // Flip sets the limit to the bytes received and the position to zero, so the handler reads
      // just this fragment.
      receiveBuffer.flip();
      // A runtime error from the handler is logged and receiving goes on, so one bad fragment does
      // not end the connection.
      try {
        fragmentHandler.accept(receiveBuffer);
      } catch (RuntimeException e) {
        logger.warning("Error handling received message fragment: " + e);
      }
    }
  }

  /**
   * Forwards connect progress to the listener, which may be null.
   */
  private class ConnectionListener implements NetworkAssociation.ConnectionListener {

    @Override
    public void connectingFailed(String reason) {
      if (listener != null) {
        listener.connectingFailed(reason);
      }
    }

    @Override
    public void connecting() {
      if (listener != null) {
        listener.connecting();
      }
    }
  }
}
