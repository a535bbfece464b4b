package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.ApplicationControlField;
import com.belvario.dnp3bean.internal.applicationlayer.DataLinkAssociationManager;
import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.SequenceNumber;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Sends the master's requests one at a time, each as one fragment with its own application
 * sequence number, and collects the response fragments up to the FIN fragment, confirming those
 * that ask for it. Unsolicited responses are confirmed and their events reported.
 */
final class MasterRequestManager {

  private static final Logger logger = Logger.getLogger(MasterRequestManager.class.getName());
  private static final int MAX_SEQ_NUM = 15;
  // control field and function code
  private static final int CONFIRM_SIZE = 2;

  private final ByteBuffer sendBuffer;
  // used by the receiving thread only
  private final ByteBuffer unsolicitedConfirmBuffer;
  private final Duration responseFragmentTimeout;
  private final EventReporter eventReporter;
  // may be null
  private final TcpConnectionListener tcpConnectionListener;
  private final DataLinkAssociationManager dataLinkAssociationManager;
  // one request at a time; also guards sendBuffer and sequenceNumber
  private final ReentrantLock requestLock = new ReentrantLock();
  private final SequenceNumber sequenceNumber = new SequenceNumber(0, 0, MAX_SEQ_NUM);
  private final Object lock = new Object();

  @GuardedBy("lock")
  private boolean connected = false;
  @GuardedBy("lock")
  private boolean closed = false;
  // the fragments for the request waiting for its response, null when none waits
  @GuardedBy("lock")
  private BlockingQueue<ReceivedFragment> pendingResponseFragments;

  MasterRequestManager(
      TcpConnectionListener tcpConnectionListener,
      ExecutorService executor,
      Supplier<DataLinkAssociation> dataLinkAssociationFactory,
      int maxSendMessageFragmentSize,
      int maxReceiveMessageFragmentSize,
      Duration responseFragmentTimeout,
      EventReporter eventReporter) {
    this.sendBuffer = ByteBuffer.allocate(maxSendMessageFragmentSize);
    this.sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
    this.unsolicitedConfirmBuffer = ByteBuffer.allocate(CONFIRM_SIZE);
    this.unsolicitedConfirmBuffer.order(ByteOrder.LITTLE_ENDIAN);
    this.responseFragmentTimeout = responseFragmentTimeout;
    this.eventReporter = eventReporter;
    this.tcpConnectionListener = tcpConnectionListener;

    // Started last: it connects at once and calls back into this object.
    this.dataLinkAssociationManager =
        new DataLinkAssociationManager(
            maxReceiveMessageFragmentSize,
            new ConnectionStateListener(),
            executor,
            dataLinkAssociationFactory,
            this::handleIncomingMessageFragment);
  }

  /**
   * Sends the request and waits for its response fragments, each within the response fragment
   * timeout (zero: no timeout).
   *
   * @return the decoded response fragments, up to the FIN fragment
   * @throws RemoteDisconnectedException when there is no connection or it is lost while waiting
   * @throws IOException on a timeout or a response that cannot be decoded
   * @throws IllegalArgumentException when the request does not fit into one fragment
   */
  List<Response> request(Request request, ResponseFactory responseFactory)
      throws IOException, InterruptedException {
    requestLock.lockInterruptibly();
    try {
      final EncodingState encodingState = new EncodingState();
      sendBuffer.clear();
      // the first byte is for the control field, written once the request is encoded
      sendBuffer.position(1);
      request.encode(sendBuffer, encodingState);
      if (!encodingState.isCompleted()) {
        throw new IllegalArgumentException(
            "Request does not fit into one fragment of " + sendBuffer.capacity() + " bytes.");
      }
      sendBuffer.flip();
      final int seq = sequenceNumber.getAndIncrement();
      new ApplicationControlField(true, true, false, false, seq).encode(sendBuffer);
      sendBuffer.rewind();

      final BlockingQueue<ReceivedFragment> responseFragments = new LinkedBlockingQueue<>();
      synchronized (lock) {
        if (!connected) {
          throw new RemoteDisconnectedException("Not connected to the outstation.");
        }
        pendingResponseFragments = responseFragments;
      }
      try {
        dataLinkAssociationManager.send(sendBuffer);
        return receiveResponse(responseFragments, seq, responseFactory);
      } finally {
        synchronized (lock) {
          pendingResponseFragments = null;
        }
      }
    } finally {
      requestLock.unlock();
    }
  }

  private List<Response> receiveResponse(
      BlockingQueue<ReceivedFragment> responseFragments, int seq, ResponseFactory responseFactory)
      throws IOException, InterruptedException {
    final List<Response> responses = new ArrayList<>();
    // the first fragment echoes the request's number, each further one counts on from it
    int expectedSeq = seq;
    while (true) {
      final ReceivedFragment fragment =
          responseFragmentTimeout.isZero()
              ? responseFragments.take()
              : responseFragments.poll(responseFragmentTimeout.toNanos(), TimeUnit.NANOSECONDS);
      if (fragment == null) {
        throw new IOException("Timeout waiting for a response fragment.");
      }
      if (fragment.lostMessage != null) {
        throw new RemoteDisconnectedException(fragment.lostMessage);
      }
      if (fragment.controlField.seq != expectedSeq) {
        logger.warning(
            "Discarding response fragment with unexpected sequence number. expected: "
                + expectedSeq
                + ", received: "
                + fragment.controlField.seq);
        continue;
      }
      try {
        responses.add(responseFactory.create(fragment.body));
      } catch (DecodingException | BufferUnderflowException e) {
        throw new IOException("Error decoding response: " + e.getMessage(), e);
      }
      if (fragment.controlField.con) {
        // the request is sent, so its buffer is free for the confirm
        sendConfirm(sendBuffer, false, expectedSeq);
      }
      if (fragment.controlField.fin) {
        return responses;
      }
      expectedSeq = SequenceNumber.getIncrement(expectedSeq, 0, MAX_SEQ_NUM);
    }
  }

  private void handleIncomingMessageFragment(ByteBuffer srcBuffer) {
    final ApplicationControlField controlField = new ApplicationControlField(srcBuffer);
    final FunctionCode functionCode;
    try {
      functionCode = FunctionCode.decode(srcBuffer);
    } catch (DecodingException e) {
      logger.info("Discarding received fragment: " + e.getMessage());
      return;
    }

    if (functionCode == FunctionCode.UNSOLICITED_RESPONSE) {
      handleUnsolicitedResponse(controlField, srcBuffer);
    } else if (functionCode == FunctionCode.RESPONSE) {
      synchronized (lock) {
        if (pendingResponseFragments == null) {
          logger.info("Discarding response fragment: no request is waiting for one.");
          return;
        }
        // the handler's buffer is reused, so the waiting request gets a copy
        final ByteBuffer body = ByteBuffer.allocate(srcBuffer.remaining());
        body.order(ByteOrder.LITTLE_ENDIAN);
        body.put(srcBuffer).flip();
        pendingResponseFragments.add(new ReceivedFragment(controlField, body, null));
      }
    } else {
      logger.info("Discarding received fragment with function code: " + functionCode);
    }
  }

  private void handleUnsolicitedResponse(
      ApplicationControlField controlField, ByteBuffer srcBuffer) {
    final ReadResponseInternal response;
    try {
      response = new ReadResponseInternal(srcBuffer);
    } catch (DecodingException | BufferUnderflowException e) {
      logger.warning("Error decoding unsolicited response: " + e.getMessage());
      return;
    }
    if (controlField.con) {
      try {
        sendConfirm(unsolicitedConfirmBuffer, true, controlField.seq);
      } catch (IOException e) {
        logger.warning("Error confirming unsolicited response: " + e.getMessage());
      }
    }
    if (!response.dataPoints.isEmpty()) {
      eventReporter.report(response.dataPoints);
    }
  }

  private void sendConfirm(ByteBuffer buffer, boolean uns, int seq) throws IOException {
    buffer.clear();
    new ApplicationControlField(true, true, false, uns, seq).encode(buffer);
    FunctionCode.CONFIRM.encode(buffer);
    buffer.flip();
    dataLinkAssociationManager.send(buffer);
  }

  /**
   * Returns once connected.
   *
   * @throws RemoteDisconnectedException when no connection is made within the duration
   * @throws IOException when closed
   */
  void awaitConnection(Duration duration) throws InterruptedException, IOException {
    final long deadline = System.nanoTime() + duration.toNanos();
    synchronized (lock) {
      while (!connected) {
        if (closed) {
          throw new IOException("Master is closed.");
        }
        final long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
          throw new RemoteDisconnectedException("Timeout waiting for a connection.");
        }
        TimeUnit.NANOSECONDS.timedWait(lock, remaining);
      }
    }
  }

  /** Idempotent; a request waiting for its response fails. */
  void close() {
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      connected = false;
      if (pendingResponseFragments != null) {
        pendingResponseFragments.add(new ReceivedFragment(null, null, "Master is closed."));
      }
      lock.notifyAll();
    }
    dataLinkAssociationManager.close();
  }

  @FunctionalInterface
  interface ResponseFactory {
    /** Decodes a response fragment; the buffer is positioned just after the function code. */
    Response create(ByteBuffer srcBuffer) throws DecodingException;
  }

  /** A response fragment, or the loss of the connection when lostMessage is not null. */
  private static final class ReceivedFragment {
    final ApplicationControlField controlField;
    final ByteBuffer body;
    final String lostMessage;

    ReceivedFragment(ApplicationControlField controlField, ByteBuffer body, String lostMessage) {
      this.controlField = controlField;
      this.body = body;
      this.lostMessage = lostMessage;
    }
  }

  /** Keeps the connection state, then passes each event on to the master's listener. */
  private final class ConnectionStateListener implements TcpConnectionListener {

    @Override
    public void connecting() {
      if (tcpConnectionListener != null) {
        tcpConnectionListener.connecting();
      }
    }

    @Override
    public void connected() {
      synchronized (lock) {
        if (!closed) {
          connected = true;
          lock.notifyAll();
        }
      }
      if (tcpConnectionListener != null) {
        tcpConnectionListener.connected();
      }
    }

    @Override
    public void disconnected(String message) {
      synchronized (lock) {
        connected = false;
        if (pendingResponseFragments != null) {
          pendingResponseFragments.add(
              new ReceivedFragment(null, null, "Connection lost: " + message));
        }
      }
      if (tcpConnectionListener != null) {
        tcpConnectionListener.disconnected(message);
      }
    }

    @Override
    public void connectingFailed(String message) {
      if (tcpConnectionListener != null) {
        tcpConnectionListener.connectingFailed(message);
      }
    }
  }
}
