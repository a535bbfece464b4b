/*
 * Owns one server socket and accepts connections in a loop on a thread from the given executor,
 * handing each socket to a listener chosen by the client's address. A listener registers either
 * for any client, which excludes every per-address registration, or for a list of addresses, and
 * each address may map to only one listener. The lock guards this routing table against concurrent
 * access from the accept thread. Sockets with no matching listener are closed. close closes the
 * server socket, and the accept loop then ends.
 */
package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.ListeningEndPointException;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles listening for and accepting of incoming TCP connections. An instance of this class is
 * 1:1 associated with a listening port.
 */
public final class TcpServer implements AutoCloseable {

  private static final Logger logger = Logger.getLogger(TcpServer.class.getName());

  private final ServerSocket serverSocket;
  private final String portInterfaceString;
  private final Object lock = new Object();

  @GuardedBy("lock")
  private final Map<InetAddress, Listener> listenersByRemoteAddress = new HashMap<>();

  @GuardedBy("lock")
  private Listener listenerForAnonymousClient = null;

  private TcpServer(int port, InetAddress interfaceAddress) throws ListeningEndPointException {

    // With a null interface and port 20000 this is "20000"; with an interface address it is that
    // address, a colon and then the port.
    portInterfaceString = (interfaceAddress == null ? "" : interfaceAddress + ":") + port;

    try {
      // A backlog of 0 makes ServerSocket use its default backlog, and a null interface binds to
      // all local addresses.
      serverSocket = new ServerSocket(port, 0, interfaceAddress);
    } catch (Exception e) {
      throw new ListeningEndPointException(
          "Unable to listen on port " + portInterfaceString + ". : '" + e.getMessage() + "'", e);
    }
  }

  public static TcpServer createAndStartAsync(
      int port, InetAddress interfaceAddress, ExecutorService executorService)
      throws ListeningEndPointException {
    final TcpServer tcpServer = new TcpServer(port, interfaceAddress);
    // The accept loop runs on the executor, so create returns as soon as the port is bound.
    executorService.execute(tcpServer::startListening);
    return tcpServer;
  }

  private void startListening() {
    while (true) {

      Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (SocketException ex) {
        // Server socket closed on this end. This happens when close() is called.
        return;
      } catch (Exception ex) {
        // Other accept errors are logged and the loop continues, unless the server socket has
        // meanwhile been closed.
        logger.warning(
            "Error accepting TCP connection while listening on port "
                + portInterfaceString
                + ": "
                + ex.getMessage());
        if (serverSocket.isClosed()) {
          return;
        }
        continue;
      }

      Listener listener;
      synchronized (lock) {
        // An any-client listener takes precedence over the address map; listenFor prevents both
        // kinds of registration from existing at once.
        if (listenerForAnonymousClient != null) {
          listener = listenerForAnonymousClient;
        } else {
          listener = listenersByRemoteAddress.get(socket.getInetAddress());
        }
      }

      if (listener == null) {
        CloseHelper.closeOrLog(socket);
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(
              "Dismissing connection by unknown remote IP "
                  + socket.getInetAddress()
                  + " while listening on port "
                  + portInterfaceString);
        }
        continue;
      }

      // This is called outside the lock, and the listener takes ownership of the socket, including
      // closing it.
      listener.onConnect(socket);
    }
  }

  public void listenFor(List<InetAddress> clientAddresses, Listener listener)
      throws ListeningEndPointException {
    synchronized (lock) {
      // An any-client registration blocks every further registration on this port until it is
      // removed.
      if (listenerForAnonymousClient != null) {
        throw new ListeningEndPointException(
            "Already listening for connections by anonymous clients on port: "
                + portInterfaceString);
      }

      if (clientAddresses == null) {
        // An any-client registration is refused while any per-address listener exists.
        if (listenersByRemoteAddress.size() > 0) {
          throw new ListeningEndPointException(
              "Already listening for connections on port: " + portInterfaceString);
        }
        listenerForAnonymousClient = listener;
      } else {
        // All addresses are checked before any is inserted, so a conflict leaves the table
        // unchanged. For example, registering [A, B] while B is taken throws, and A is not added.
        for (InetAddress clientAddress : clientAddresses) {
          if (listenersByRemoteAddress.containsKey(clientAddress)) {
            throw new ListeningEndPointException(
                "Already listening for connections from "
                    + clientAddress
                    + " on port "
                    + portInterfaceString
                    + ".");
          }
        }

        for (InetAddress clientAddress : clientAddresses) {
          listenersByRemoteAddress.put(clientAddress, listener);
        }
      }
    }
  }

  /**
   * A null list clears the any-client listener. Otherwise each listed address is removed whichever
   * listener it maps to, and an empty list changes nothing.
   */
  public void stopListeningFor(List<InetAddress> clientAddresses) {
    synchronized (lock) {
      if (clientAddresses == null) {
        listenerForAnonymousClient = null;
      } else {
        for (InetAddress clientAddress : clientAddresses) {
          listenersByRemoteAddress.remove(clientAddress);
        }
      }
    }
  }

  @Override
  public void close() {
    // A blocked accept then throws SocketException, which ends the accept loop.
    CloseHelper.closeOrLog(serverSocket);
  }

  public interface Listener {
    void onConnect(Socket socket);
  }
}
