/*
 * Contract for a network link that is connected, used to send and receive bytes through
 * ByteBuffers, and then closed. ConnectionListener is told when a connect attempt starts and when
 * one fails, with a reason.
 */
package com.belvario.dnp3bean.internal.network;

import com.belvario.dnp3bean.internal.util.ClosedException;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface NetworkAssociation extends AutoCloseable {

  void connect(boolean delayFirstConnectAttempt, ConnectionListener connectionListener)
      throws ClosedException;

  void send(ByteBuffer byteBuffer) throws IOException;

  void receive(ByteBuffer destinationByteBuffer) throws IOException;

  @Override
  void close();

  interface ConnectionListener {

    void connectingFailed(String reason);

    void connecting();
  }
}
