package com.belvario.dnp3bean.internal.datalink;

import com.belvario.dnp3bean.internal.network.NetworkAssociation;
import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.ClosedException;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.FragmentCalculator;
import com.belvario.dnp3bean.internal.util.HexString;
import com.belvario.dnp3bean.internal.util.SequenceNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles data link layer transport segmenting and crc. It uses a single transport segment
 * processing handler instance for incoming messages and allocation free segmenting of outgoing
 * messages and crc computation. Note that the maximum frame size is computed using the maximum
 * message fragment size which can be processed and sent by this application layer.
 */
public final class DataLinkAssociation implements AutoCloseable {

  public static final byte DATA_LINK_HEADER_START_BYTE1 = 0x05;
  public static final byte DATA_LINK_HEADER_START_BYTE2 = 0x64;

  public static final int MAX_DATA_LINK_FRAME_SIZE = 292;
  public static final int MAX_CRC_CHUNK_SIZE = 16;
  public static final int CRC_SIZE = 2;

  public static final int DATA_LINK_HEADER_SIZE = 10;

  private static final Logger logger = Logger.getLogger(DataLinkAssociation.class.getName());

  private static final int MAX_TRANSPORT_PAYLOAD_SIZE = 249;
  private static final int MAX_TRANSPORT_SEQUENCE_NUM = 63;

  final private int srcAddress;
  final private int destAddress;
  final private Duration linkStatusRequestTimeout;
  final private Duration linkStatusResponseTimeout;
  final private ByteBuffer LINK_STATUS_REQUEST_BUFFER;
  final private ByteBuffer LINK_STATUS_RESPONSE_BUFFER;
  private final ByteBuffer dlFrameBuffer;
  private final ByteBuffer sendBuffer;
  private final ScheduledExecutorService scheduledExecutorService;
  private final LinkStatusRequestTask linkStatusRequestTask = new LinkStatusRequestTask();
  private final Object sendLock = new Object();
  private final SequenceNumber sendSequenceNumber =
      new SequenceNumber(0, 0, MAX_TRANSPORT_SEQUENCE_NUM);
  private final NetworkAssociation networkAssociation;
  private final Object futuresAndCloseLock = new Object();

  private final boolean isMaster;
  // Only used by the thread calling receive(), so no synchronization is needed.
  private int expectedSequenceNumber = -1;
  private Future<?> linkStatusRequestFuture = CompletableFuture.completedFuture(null);
  private Future<?> linkStatusResponseTimeoutFuture = CompletableFuture.completedFuture(null);
  private volatile boolean closed = false;
  private volatile Throwable error = null;
  private volatile boolean connected = false;

  public DataLinkAssociation(boolean isMaster, int srcAddress, int destAddress,
      int maxSendMessageFragmentSize, Duration linkStatusRequestTimeout,
      Duration linkStatusResponseTimeout, NetworkAssociation networkAssociation,
      ScheduledExecutorService scheduledExecutor) {

    this.isMaster = isMaster;
    this.srcAddress = srcAddress;
    this.destAddress = destAddress;
    int maxNumDataLinkFrames = FragmentCalculator
        .numFragmentsInMessage(maxSendMessageFragmentSize, MAX_TRANSPORT_PAYLOAD_SIZE);
    // Sized for the largest fragment this side may send; a larger fragment overflows the buffer.
    // Each frame is reserved at the 292-byte maximum.
    sendBuffer = ByteBuffer.allocate(maxNumDataLinkFrames * MAX_DATA_LINK_FRAME_SIZE);
    sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
    dlFrameBuffer = ByteBuffer.allocate(MAX_DATA_LINK_FRAME_SIZE);
    dlFrameBuffer.order(ByteOrder.LITTLE_ENDIAN);
    this.linkStatusRequestTimeout = linkStatusRequestTimeout;
    this.linkStatusResponseTimeout = linkStatusResponseTimeout;

    LINK_STATUS_REQUEST_BUFFER = ByteBuffer.allocate(DATA_LINK_HEADER_SIZE);
    LINK_STATUS_REQUEST_BUFFER.order(ByteOrder.LITTLE_ENDIAN);
    // Both link status buffers are encoded once and reused; each send relies on the network layer
    // leaving the buffer readable again.
    DataLinkHeader linkStatusRequestDlHeader =
        new DataLinkHeader(0, isMaster, FunctionCode.REQUEST_LINK_STATUS, destAddress, srcAddress);
    linkStatusRequestDlHeader.encode(LINK_STATUS_REQUEST_BUFFER);
    LINK_STATUS_REQUEST_BUFFER.flip();

    LINK_STATUS_RESPONSE_BUFFER = ByteBuffer.allocate(DATA_LINK_HEADER_SIZE);
    LINK_STATUS_RESPONSE_BUFFER.order(ByteOrder.LITTLE_ENDIAN);
    DataLinkHeader linkStatusResponseDlHeader =
        new DataLinkHeader(0, isMaster, FunctionCode.LINK_STATUS, destAddress, srcAddress);
    linkStatusResponseDlHeader.encode(LINK_STATUS_RESPONSE_BUFFER);
    LINK_STATUS_RESPONSE_BUFFER.flip();

    this.networkAssociation = networkAssociation;
    this.scheduledExecutorService = scheduledExecutor;
  }

  public void connect(boolean delayFirstConnectAttempt,
      NetworkAssociation.ConnectionListener connectionListener) throws ClosedException {
    networkAssociation.connect(delayFirstConnectAttempt, connectionListener);
    // Marked connected only after the network connect returns; until then send fails with an
    // IOException.
    connected = true;
    synchronized (futuresAndCloseLock) {
      // Starts the idle timer: if no valid frame arrives within the request timeout, a
      // REQUEST_LINK_STATUS is sent.
      linkStatusRequestFuture = scheduledExecutorService.schedule(linkStatusRequestTask,
          linkStatusRequestTimeout.toNanos(), TimeUnit.NANOSECONDS);
    }
  }

  @Override
  public void close() {
    synchronized (futuresAndCloseLock) {
      if (closed) {
        return;
      }
      closed = true;
      linkStatusRequestFuture.cancel(false);
      linkStatusResponseTimeoutFuture.cancel(false);
    }
    networkAssociation.close();
  }

  /**
   * Sends the given message fragment. The fragment will be segmented into transport segments and
   * frames. Each frame will contain the correct addresses and crcs.
   *
   * @param messageFragment the application layer fragment to be sent
   * @throws IOException if not connected or if sending over the network layer fails
   */
  public void send(ByteBuffer messageFragment) throws IOException {

    if (!connected) {
      throw new IOException("Not connected.");
    }

    final int TRANSPORT_HEADER_SIZE = 1;
    // Payload is split into transport segments of at most 249 bytes, each prefixed by a one-byte
    // transport header. Example: 600 bytes gives 3 segments of 250, 250 and 103 bytes.
    int numTransportSegments = FragmentCalculator
        .numFragmentsInMessage(messageFragment.remaining(), MAX_TRANSPORT_PAYLOAD_SIZE);
    int sizeOfLastTransportSegment = FragmentCalculator
        .sizeOfLastFragment(messageFragment.remaining(), MAX_TRANSPORT_PAYLOAD_SIZE)
        + TRANSPORT_HEADER_SIZE;

    // Serializes senders because sendBuffer and the sequence number are shared with the link
    // status machinery.
    synchronized (sendLock) {
      sendBuffer.clear();
      for (int transportSegmentIndex = 0;
          transportSegmentIndex < numTransportSegments;
          transportSegmentIndex++) {

        int transportSegmentSize = (transportSegmentIndex == numTransportSegments - 1)
            ? sizeOfLastTransportSegment
            : MAX_TRANSPORT_PAYLOAD_SIZE + TRANSPORT_HEADER_SIZE;

        // write data link header
        DataLinkHeader dataLinkHeader = new DataLinkHeader(transportSegmentSize, isMaster,
            FunctionCode.UNCONFIRMED_USER_DATA, destAddress, srcAddress);
        dataLinkHeader.encode(sendBuffer);

        // write transport header
        boolean fir = (transportSegmentIndex == 0);
        boolean fin = (transportSegmentIndex == numTransportSegments - 1);
        TransportHeader transportHeader =
            new TransportHeader(fir, fin, sendSequenceNumber.getAndIncrement());
        transportHeader.encode(sendBuffer);

        // write data + crc
        int numCrcChunks =
            FragmentCalculator.numFragmentsInMessage(transportSegmentSize, MAX_CRC_CHUNK_SIZE);
        int sizeOfLastCrcChunk =
            FragmentCalculator.sizeOfLastFragment(transportSegmentSize, MAX_CRC_CHUNK_SIZE);
        for (int crcChunkIndex = 0; crcChunkIndex < numCrcChunks; crcChunkIndex++) {

          int crcChunkSize = (crcChunkIndex == numCrcChunks - 1)
              ? sizeOfLastCrcChunk
              : MAX_CRC_CHUNK_SIZE;
          // The transport header was already written into the first chunk, so one byte less is
          // taken from the fragment.
          int bytesToCopy = (crcChunkIndex == 0) ? crcChunkSize - TRANSPORT_HEADER_SIZE
              : crcChunkSize;

          ByteBufferHelper.copyBytes(messageFragment, sendBuffer, bytesToCopy);

          // Computes the CRC over the last crcChunkSize bytes written and appends it, which is why
          // each chunk is copied before its CRC.
          Crc16.computeAndAppend(sendBuffer, crcChunkSize);
        }
      }
      sendBuffer.flip();
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Sending DL frame: " + HexString.fromBytes(sendBuffer));
      }

      networkAssociation.send(sendBuffer);
    }
  }

  /**
   * Processes and reads the message from the received DL frames.
   *
   * <p>Polling frames, e.g. LINK STATUS, are handled automatically. Payloads of transport segments
   * are accumulated in the destBuffer until a FIN segment has been received.
   *
   * @param destBuffer destination buffer for the application data
   * @throws IOException on any transmission or timeout error
   */
  public void receive(ByteBuffer destBuffer) throws IOException {

    while (true) {

      dlFrameBuffer.clear();
      try {
        networkAssociation.receive(dlFrameBuffer);
      } catch (IOException e) {
        // A receive failure caused by a link status timeout or send error reports that stored
        // cause rather than the close exception.
        if (error != null) {
          throw new IOException(error.getMessage(), error);
        }
        throw e;
      }
      dlFrameBuffer.flip();
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Received DL frame: " + HexString.fromBytes(dlFrameBuffer));
      }

      final DataLinkHeader dlHeader;
      try {
        dlHeader = new DataLinkHeader(dlFrameBuffer);
        checkAddresses(dlHeader);
      } catch (DecodingException e) {
        logger.info("Discarding DL frame: " + e.getMessage());
        continue;
      }

      synchronized (futuresAndCloseLock) {
        // After close the frame is not processed; the loop keeps reading until the network layer
        // receive fails.
        if (closed) {
          continue;
        }
        // A failed cancel means the request task already ran or is running, so a link status
        // exchange is in progress and user data is dropped until the LINK_STATUS reply arrives. A
        // successful cancel means traffic arrived in time, so the idle timer is restarted instead.
        if (!linkStatusRequestFuture.cancel(false)) {
          if (dlHeader.getFc().equals(FunctionCode.UNCONFIRMED_USER_DATA)) {
            if (logger.isLoggable(Level.INFO)) {
              logger.info("Ignoring frame of type " + dlHeader.getFc()
                  + " while waiting for link status response frame.");
            }
            continue;
          }
        } else {
          linkStatusRequestFuture = scheduledExecutorService.schedule(linkStatusRequestTask,
              linkStatusRequestTimeout.toNanos(), TimeUnit.NANOSECONDS);
        }
      }

      switch (dlHeader.getFc()) {
        case UNCONFIRMED_USER_DATA:
          boolean fin;
          try {
            fin = handleUnconfirmedUserData(dlFrameBuffer, destBuffer);
          } catch (DecodingException e) {
            logger.warning("Error handling unconfirmed data link frame: " + e.getMessage());
            // Any decoding error discards the partly assembled message; the next message must
            // start with a FIR segment.
            destBuffer.clear();
            continue;
          }
          if (fin) {
            return;
          }
          break;
        case REQUEST_LINK_STATUS:
          handleRequestLinkStatusFrame();
          break;
        case LINK_STATUS:
          handleLinkStatusFrame();
          break;
        default:
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Unsupported function code: " + dlHeader.getFc());
          }
      }
    }
  }

  /**
   * Checks if the source and destination addresses are correct.
   */
  private void checkAddresses(DataLinkHeader dataLinkHeader) throws DecodingException {
    // Incoming frames must be addressed to our own source address and come from our configured
    // destination.
    if (dataLinkHeader.getDestAddress() != srcAddress) {
      throw new DecodingException("Wrong destination address, expected: " + srcAddress + ", "
          + "actual: " + dataLinkHeader.getDestAddress());
    }
    if (dataLinkHeader.getSrcAddress() != destAddress) {
      throw new DecodingException("Wrong source address, expected: " + destAddress + ", "
          + "actual: " + dataLinkHeader.getSrcAddress());
    }
  }

  /**
   * Replies to a received request link status frame.
   */
  private void handleRequestLinkStatusFrame() {
    try {
      if (logger.isLoggable(Level.FINEST)) {
        logger
            .finest("Sending link status: " + HexString.fromBytes(LINK_STATUS_RESPONSE_BUFFER));
      }
      networkAssociation.send(LINK_STATUS_RESPONSE_BUFFER);
    } catch (IOException e) {
      logger.warning("Error sending link status response: " + e.getMessage());
    }
  }

  /**
   * Cancels the current link status response timeout and schedules the next link status request.
   */
  private void handleLinkStatusFrame() {
    synchronized (futuresAndCloseLock) {
      // A failed cancel means no response was pending or the timeout already fired, so no new
      // request is scheduled and an unsolicited LINK_STATUS is ignored here.
      if (!linkStatusResponseTimeoutFuture.cancel(false)) {
        return;
      }
      linkStatusRequestFuture = scheduledExecutorService.schedule(linkStatusRequestTask,
          linkStatusRequestTimeout.toNanos(), TimeUnit.NANOSECONDS);
    }
  }

  /**
   * Decodes transport header and removes CRC fields.
   *
   * <p>Messages are assembled using the provided destination buffer. If the received DL frame does
   * not contain a FIN fragment the destination buffer will be modified but not cleared.
   *
   * @return true if a FIN transport segment was received. False otherwise.
   */
  private boolean handleUnconfirmedUserData(ByteBuffer srcBuffer, ByteBuffer destBuffer)
      throws DecodingException {

    // Needs at least the transport header, one payload byte and one CRC.
    if (srcBuffer.remaining() < CRC_SIZE + 2) {
      throw new DecodingException("Frame payload is too short: " + srcBuffer.remaining());
    }

    TransportHeader transportHeader = new TransportHeader(srcBuffer);

    check(transportHeader, destBuffer);

    copyFromDLFrameToAlFragment(srcBuffer, destBuffer);

    // Stores the successor of the received number, wrapping 63 to 0, for the next non-FIR segment.
    expectedSequenceNumber =
        SequenceNumber.getIncrement(transportHeader.getSequenceNumber(), 0, MAX_TRANSPORT_SEQUENCE_NUM);

    return transportHeader.isFin();
  }

  /**
   * Perform checks over the received transport segment.
   *
   * <p>FIR bit must NOT be set if a previous fragment was received. If it was set it is likely that
   * a previous fragment has been lost, so the bytes received so far are discarded.
   *
   * <p>A segment without FIR bit must follow previously received segments and carry the expected
   * sequence number, otherwise a {@link DecodingException} is thrown.
   */
  private void check(TransportHeader transportHeader, ByteBuffer destBuffer)
      throws DecodingException {

    if (transportHeader.isFir()) {
      // A FIR with data already buffered means the previous message never got its FIN; its bytes
      // are dropped and assembly restarts.
      if (destBuffer.position() != 0) {
        logger
            .warning("Discarding bytes in receive buffer because new transport"
                + " segment with FIR instead of FIN bit arrived.");
        destBuffer.clear();
      }
    } else {
      // A non-FIR segment with an empty buffer has no message to continue.
      if (destBuffer.position() == 0) {
        throw new DecodingException(
            "FIR bit was NOT set even though no previous frames have been received.");
      }
      if (transportHeader.getSequenceNumber() != expectedSequenceNumber) {
        throw new DecodingException("Transport segment with unexpected sequence number arrived. "
            + "Received " + transportHeader.getSequenceNumber() + ", " + "expected "
            + expectedSequenceNumber);
      }
    }
  }

  /**
   * Removes CRC fields and copies the payload of the DL frame to the destination buffer.
   */
  private void copyFromDLFrameToAlFragment(ByteBuffer dlFrameBuffer, ByteBuffer alFragmentBuffer)
      throws DecodingException {
    int transportSegmentAndCrcsSize = dlFrameBuffer.remaining() + 1;
    int numCrcChunks = FragmentCalculator
        .numFragmentsInMessage(transportSegmentAndCrcsSize, MAX_CRC_CHUNK_SIZE + CRC_SIZE);
    int sizeOfLastCrcChunk = FragmentCalculator
        .sizeOfLastFragment(transportSegmentAndCrcsSize, MAX_CRC_CHUNK_SIZE + CRC_SIZE)
        - CRC_SIZE;
    // Payload excludes every CRC and the transport header byte. Example: 282 - 16*2 - 1 = 249
    // bytes of application data.
    int payloadSize = transportSegmentAndCrcsSize - numCrcChunks * CRC_SIZE - 1;
    if (payloadSize > alFragmentBuffer.remaining()) {
      throw new DecodingException("Message fragment larger than allowed maximum of "
          + alFragmentBuffer.capacity());
    }

    for (int crcChunkIndex = 0; crcChunkIndex < numCrcChunks; crcChunkIndex++) {

      int crcChunkSize = (crcChunkIndex == numCrcChunks - 1)
          ? sizeOfLastCrcChunk
          : MAX_CRC_CHUNK_SIZE;
      // The first chunk's transport header byte was already consumed, so one byte less is copied,
      // but the CRC still covers the whole chunk.
      int bytesToCopy = (crcChunkIndex == 0) ? crcChunkSize - 1 : crcChunkSize;

      ByteBufferHelper.copyBytes(dlFrameBuffer, alFragmentBuffer, bytesToCopy);

      // The CRC is checked after copying, so a chunk with a bad CRC has already been written to
      // the destination; a DecodingException from here makes the caller clear the destination
      // buffer.
      Crc16.checkCrc(dlFrameBuffer, crcChunkSize);
    }
  }

  class LinkStatusRequestTask implements Runnable {

    @Override
    public void run() {
      // The response timeout is scheduled before the request is sent, so a LINK_STATUS that arrives
      // at once finds it and cancels it.
      synchronized (futuresAndCloseLock) {
        if (closed) {
          return;
        }
        linkStatusResponseTimeoutFuture = scheduledExecutorService
            .schedule(new LinkStatusResponseTimeoutTask(), linkStatusResponseTimeout.toNanos(),
                TimeUnit.NANOSECONDS);
      }
      try {
        if (logger.isLoggable(Level.FINEST)) {
          logger.finest("Requesting link status: "
              + HexString.fromBytes(LINK_STATUS_REQUEST_BUFFER));
        }
        networkAssociation.send(LINK_STATUS_REQUEST_BUFFER);
      } catch (IOException e) {
        // A send failure after close is expected and does not record an error.
        if (!closed) {
          // The error is set before close so a receive blocked in the network layer reports this
          // cause instead of the generic close exception.
          error = e;
          close();
          return;
        }
      }
    }
  }

  class LinkStatusResponseTimeoutTask implements Runnable {

    @Override
    public void run() {
      synchronized (futuresAndCloseLock) {
        if (closed) {
          return;
        }
        // Set before closing so the pending receive rethrows this timeout as its cause.
        error = new IOException("Timeout waiting for data link LINK_STATUS frame.");
        close();
      }
    }
  }
}
