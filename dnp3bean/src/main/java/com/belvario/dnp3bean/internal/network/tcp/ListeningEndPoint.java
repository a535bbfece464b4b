/*
 * Registers one association's interest in incoming connections on a TCP server that other
 * endpoints share through the same interface and port, and forwards accepted sockets to the
 * Listener that is set at the time. Construction resolves the whitelist hosts to addresses and
 * acquires the shared server. start then registers those addresses with the server, or registers
 * for any client. startAccepting and stopAccepting only switch forwarding on and off, so sockets
 * that arrive while no listener is set are closed. close unregisters the addresses and releases
 * the shared server, and it does so once.
 */
package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.ListeningEndPointException;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.SharedResource;
import com.belvario.dnp3bean.internal.util.SharedResourceProvider;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

/** Endpoint for the server end of a TCP connection. */
public final class ListeningEndPoint implements AutoCloseable {

  private static final Logger logger = Logger.getLogger(ListeningEndPoint.class.getName());

  /**
   * Null means connections from any client are routed here; otherwise this holds every resolved
   * address of every listed host.
   */
  private final List<InetAddress> clientIpWhitelist;
  private final SharedResource<TcpServer> sharedTcpServer;
  private final Object lock = new Object();

  @GuardedBy("lock")
  private Listener listener = null;

  @GuardedBy("lock")
  private boolean closed = false;

  private ListeningEndPoint(
      int listeningPort,
      InetAddress localAddress,
      List<String> clientWhitelist,
      SharedResourceProvider<TcpServer> sharedTcpServersProvider,
      ExecutorService executor)
      throws ListeningEndPointException {

    if (clientWhitelist == null) {
      clientIpWhitelist = null;
    } else {
      clientIpWhitelist = new ArrayList<>();
      for (String host : clientWhitelist) {
        try {
          // A host name with several addresses contributes all of them, and any host that cannot
          // be resolved fails the whole construction.
          clientIpWhitelist.addAll(Arrays.asList(InetAddress.getAllByName(host)));
        } catch (UnknownHostException ex) {
          throw new ListeningEndPointException(
              "Cannot listen for connections from unknown host: " + host);
        }
      }
    }

    try {
      // Endpoints on the same interface and port use the same key; the supplier creates a server
      // and starts it accepting when the provider calls it.
      this.sharedTcpServer =
          sharedTcpServersProvider.tryAcquire(
              new InterfaceAndPort(localAddress, listeningPort),
              () -> TcpServer.createAndStartAsync(listeningPort, localAddress, executor));
    } catch (Exception e) {
      // Any failure, including a port that cannot be bound, reaches the caller as
      // ListeningEndPointException.
      throw new ListeningEndPointException(e.getMessage(), e);
    }
  }

  public static ListeningEndPoint create(
      int listeningPort,
      InetAddress localAddress,
      List<String> clientWhitelist,
      SharedResourceProvider<TcpServer> sharedTcpServersProvider,
      ExecutorService executor)
      throws ListeningEndPointException {
    ListeningEndPoint listeningEndPoint =
        new ListeningEndPoint(
            listeningPort, localAddress, clientWhitelist, sharedTcpServersProvider, executor);
    listeningEndPoint.start();
    return listeningEndPoint;
  }

  private void start() throws ListeningEndPointException {
    try {
      sharedTcpServer.get().listenFor(clientIpWhitelist, new ConnectionReceiver());
    } catch (ListeningEndPointException e) {
      // If registration conflicts with another endpoint, the acquired share is released before
      // rethrowing, so a failed create does not keep the server.
      sharedTcpServer.close();
      throw e;
    }
  }

  public void startAccepting(Listener listener) {
    synchronized (lock) {
      this.listener = listener;
    }
  }

  public void stopAccepting() {
    synchronized (lock) {
      this.listener = null;
    }
  }

  @Override
  public void close() {
    synchronized (lock) {
      if (closed) {
        return;
      }

      closed = true;
      // The addresses are unregistered before the share is released, so the server stops routing
      // sockets to this endpoint.
      sharedTcpServer.get().stopListeningFor(clientIpWhitelist);
      sharedTcpServer.close();
    }
  }

  public interface Listener {
    void onConnect(Socket socket);
  }

  private class ConnectionReceiver implements TcpServer.Listener {

    @Override
    public void onConnect(Socket socket) {
      synchronized (lock) {
        // After close, or while no listener is set, nothing else owns the socket, so it is closed
        // here.
        if (closed || listener == null) {
          logger.finest(
              "Closing accepted socket connection from "
                  + socket.getInetAddress()
                  + ". Currently not listening for connections from this IP.");
          CloseHelper.closeOrLog(socket);
          return;
        }

        // This runs on the server's accept thread while holding the lock, so stopAccepting and
        // close wait until the callback returns.
        listener.onConnect(socket);
      }
    }
  }
}
