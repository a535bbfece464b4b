/*
 * Adapts Connector to NetworkAssociation. connect waits for the Connector to produce a connection
 * and stores it, and send and receive then go to that stored connection. close shuts the Connector
 * first, which ends any pending connect, and then closes the current connection.
 */
package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.TcpEndPointType;
import com.belvario.dnp3bean.internal.network.NetworkAssociation;
import com.belvario.dnp3bean.internal.util.ClosedException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;

/** {@link NetworkAssociation} implementation for TCP communications. */
public final class TcpAssociation implements NetworkAssociation {

  private final Connector connector;
  /**
   * Volatile so that a connection set by the connecting thread is visible to threads that send,
   * receive or close; send and receive need a prior successful connect.
   */
  private volatile TcpConnection tcpConnection;

  public TcpAssociation(
      String host,
      int port,
      InetAddress localAddress,
      TcpEndPointType tcpEndPointType,
      Duration reconnectInterval,
      ListeningEndPoint listeningEndPoint) {
    connector =
        Connector.create(
            host, port, localAddress, tcpEndPointType, reconnectInterval, listeningEndPoint);
  }

  @Override
  public void connect(boolean delayFirstConnectAttempt, ConnectionListener connectionListener)
      throws ClosedException {
    tcpConnection = connector.connect(delayFirstConnectAttempt, connectionListener);
  }

  @Override
  public void send(ByteBuffer buffer) throws IOException {
    tcpConnection.send(buffer);
  }

  @Override
  public void receive(ByteBuffer destBuffer) throws IOException {
    tcpConnection.receive(destBuffer);
  }

  @Override
  public void close() {
    // The Connector is closed before the connection, so a connect in progress cannot hand over a
    // new connection after this point.
    connector.close();
    if (tcpConnection != null) {
      tcpConnection.close();
    }
  }
}
