/*
 * Wraps one connected socket and reads and writes DNP3 data link frames on it. Reads go through a
 * 16 KiB buffered stream. receive scans for the two start bytes, checks the length byte, and then
 * reads exactly the rest of that frame, working out from the length how many CRC bytes follow.
 * Writes to the output stream are serialized by sendLock, and close closes the socket, which ends
 * both streams.
 */
package com.belvario.dnp3bean.internal.network.tcp;

import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.FragmentCalculator;
import com.belvario.dnp3bean.internal.util.StartBytesReader;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A TCP connection. */
public final class TcpConnection {

  private static final Logger logger = Logger.getLogger(TcpConnection.class.getName());

  private final StartBytesReader startBytesReader;
  private final Socket socket;
  private final DataInputStream is;
  private final Object sendLock = new Object();

  @GuardedBy("sendLock")
  private final OutputStream os;

  public TcpConnection(Socket socket) throws IOException {
    try {
      final int STREAM_BUFFER_SIZE = 1024 * 16;
      is = new DataInputStream(new BufferedInputStream(socket.getInputStream(), STREAM_BUFFER_SIZE));
      os = socket.getOutputStream();
    } catch (IOException e) {
      CloseHelper.closeOrLog(socket);
      // The socket has been closed already, so a caller that gets this exception holds no open
      // socket.
      throw new IOException(
          "Unable to retrieve input/output streams from TCP socket: " + e.getMessage(), e);
    }

    this.socket = socket;

    byte[] dnpStartBytes = {
        DataLinkAssociation.DATA_LINK_HEADER_START_BYTE1,
        DataLinkAssociation.DATA_LINK_HEADER_START_BYTE2};
    // The largest DNP3 link frame is 292 bytes: 10-byte header plus 250 user data bytes with 16
    // two-byte CRCs.
    startBytesReader =
        new StartBytesReader(dnpStartBytes, DataLinkAssociation.MAX_DATA_LINK_FRAME_SIZE, is);
  }

  public void send(ByteBuffer buffer) throws IOException {
    synchronized (sendLock) {
      // Writes the bytes from position to limit straight from the backing array and leaves the
      // buffer's position unchanged. The buffer must be array-backed.
      os.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.limit() - buffer.position());
    }
  }

  public void receive(ByteBuffer destBuffer) throws IOException {
    // The mark records where this frame starts in destBuffer, so a rejected frame can be
    // discarded.
    destBuffer.mark();

    while (true) {
      startBytesReader.readStartBytes(destBuffer);
      int frameLengthField = is.readUnsignedByte();
      destBuffer.put((byte) frameLengthField);
      // The length byte counts control, destination and source (5 bytes) plus user data, so a
      // value below 5 cannot be valid. The reset rewinds to the mark so the next scan overwrites
      // the rejected bytes.
      if (frameLengthField < 5) {
        if (logger.isLoggable(Level.WARNING)) {
          logger.warning(
              "Received data link frame length field equal to "
                  + frameLengthField
                  + ", expected value >= 5");
        }
        destBuffer.reset();
        continue;
      }

      int transportSegmentLength = frameLengthField - 5;
      int crcChunkCount = FragmentCalculator.numFragmentsInMessage(
          transportSegmentLength, DataLinkAssociation.MAX_CRC_CHUNK_SIZE);
      // The remainder is the header CRC, the 5 header bytes after the length byte, the user data,
      // and one CRC per user-data chunk. For example, a length of 5 gives 0 user bytes, so only
      // the header CRC and those 5 bytes, plus whatever the chunk count adds for 0 bytes.
      int numFrameBytesRemaining = DataLinkAssociation.CRC_SIZE + 5 + transportSegmentLength
          + DataLinkAssociation.CRC_SIZE * crcChunkCount;
      ByteBufferHelper.readFully(is, destBuffer, numFrameBytesRemaining);
      return;
    }
  }

  public void close() {
    CloseHelper.closeOrLog(socket);
  }
}
