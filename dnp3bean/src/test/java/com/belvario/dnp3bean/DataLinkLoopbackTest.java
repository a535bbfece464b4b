/*
 * Joins a master and an outstation link layer over loopback TCP and checks periodic link status
 * requests, a fragment that spans several frames, and reconnecting after the master closes.
 * Requests are counted through a log handler, received fragments go into one queue shared by both
 * ends, and connection events are recorded per end so the test can wait on them in order.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvario.dnp3bean.internal.applicationlayer.DataLinkAssociationManager;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.network.tcp.ListeningEndPoint;
import com.belvario.dnp3bean.internal.network.tcp.TcpAssociation;
import com.belvario.dnp3bean.internal.util.SharedResourceProvider;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** Master and outstation link layers joined over loopback as Master and Outstation join them. */
class DataLinkLoopbackTest {

  private static final Logger dlLogger = Logger.getLogger(DataLinkAssociation.class.getName());

  @Test
  void linkStatusExchangeMultiFrameFragmentAndReconnect() throws Exception {
    int port;
    // Port 0 lets the system pick a free port; the socket is closed so the listening end point can
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The outstation's link status timeouts are 0 = disabled, as the builder stores them.
    Master.TcpBuilder disabled = Master.newTcpBuilder()
        .linkStatusRequestTimeout(Duration.ZERO).linkStatusResponseTimeout(Duration.ZERO);
    // Link status requests are logged with the frame; the 4th byte is the control byte.
    List<String> linkStatusRequests = new CopyOnWriteArrayList<>();
    Handler handler = new Handler() {
      @Override public void publish(LogRecord record) {
        if (record.getMessage().startsWith("Requesting link status: ")) {
          // In "Requesting link status: 05 64 05 C9 ...", token 6 is the control byte: DIR 0x80 |
          // PRM 0x40 | code 9 gives C9.
          linkStatusRequests.add(record.getMessage().split(" ")[6]);
        }
      }
      @Override public void flush() {}
      @Override public void close() {}
    };
    // FINEST lets the detailed records reach the handler; setting the level to null in the finally
    // block makes the logger inherit its parent's level again.
    dlLogger.setLevel(Level.FINEST);
    dlLogger.addHandler(handler);

    Master.TcpBuilder.ExecutorsResource executors = new Master.TcpBuilder.ExecutorsResource(0);
    ListeningEndPoint listeningEndPoint = ListeningEndPoint.create(port,
        InetAddress.getLoopbackAddress(), null, new SharedResourceProvider<>(), executors.executor);
    BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    Recorder outstationEvents = new Recorder();
    Recorder masterEvents = new Recorder();
    // Outstation end, not a master, with the addresses that newMaster mirrors.
    DataLinkAssociationManager outstation = new DataLinkAssociationManager(4096, outstationEvents,
        executors.executor,
        () -> new DataLinkAssociation(false, 1, 0, 2048, disabled.linkStatusRequestTimeout,
            disabled.linkStatusResponseTimeout, new TcpAssociation(null, 0, null,
                TcpEndPointType.LISTENING, Duration.ofMillis(100), listeningEndPoint),
            executors.scheduledExecutor),
        fragment -> received.add(copy(fragment)));
    DataLinkAssociationManager master =
        newMaster(port, executors, masterEvents, Duration.ofMillis(100), received);
    DataLinkAssociationManager master2 = null;
    try {
      assertEquals("connected", masterEvents.events.poll(5, TimeUnit.SECONDS));
      assertEquals("connected", outstationEvents.events.poll(5, TimeUnit.SECONDS));
      // The master requests the link status every 100 ms; a reply not understood within 500 ms
      // disconnects it with a timeout, and no further request is made before it reconnects. (A
      // master that connected before the outstation waited for it is dropped and reconnects.)
      Thread.sleep(1000);
      assertTrue(linkStatusRequests.size() >= 3, linkStatusRequests.toString());
      assertEquals(List.of(), linkStatusRequests.stream().filter(c -> !c.equals("C9")).toList());
      assertTrue(masterEvents.events.stream().noneMatch(e -> e.contains("Timeout")),
          masterEvents.events.toString());

      // 600 bytes is more than one frame can carry: the one-byte length allows 255 − 5 = 250 bytes
      // of user data, including the transport header. The fragment therefore needs at least three
      // frames and must arrive reassembled. Each byte is its index mod 256.
      byte[] fragment = new byte[600];
      for (int i = 0; i < fragment.length; i++) {
        fragment[i] = (byte) i;
      }
      master.send(ByteBuffer.wrap(fragment));
      assertArrayEquals(fragment, received.poll(5, TimeUnit.SECONDS));

      // A lost connection is reported and the outstation accepts the next one.
      master.close();
      // Matches the EOFException text from ByteStreamHelper.readFully, which is thrown when the
      // peer's stream ends.
      assertEquals("disconnected: Connection closed by remote end.",
          outstationEvents.events.poll(5, TimeUnit.SECONDS));
      // A 60 s interval keeps this master from requesting the link status while the rest of the
      // test runs.
      master2 = newMaster(port, executors, new Recorder(), Duration.ofSeconds(60), received);
      assertEquals("connected", outstationEvents.events.poll(5, TimeUnit.SECONDS));
      // Both ends add to the same queue, so the first 10 bytes arriving there came through
      // master2.
      outstation.send(ByteBuffer.wrap(fragment, 0, 10));
      assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
          received.poll(5, TimeUnit.SECONDS));
    } finally {
      dlLogger.removeHandler(handler);
      dlLogger.setLevel(null);
      // Closed again in case an assertion failed before the first close.
      master.close();
      if (master2 != null) {
        master2.close();
      }
      outstation.close();
      listeningEndPoint.close();
      executors.close();
    }
  }

  private static DataLinkAssociationManager newMaster(int port,
      Master.TcpBuilder.ExecutorsResource executors, Recorder recorder,
      Duration linkStatusRequestTimeout, BlockingQueue<byte[]> received) {
    return new DataLinkAssociationManager(4096, recorder, executors.executor,
        () -> new DataLinkAssociation(true, 0, 1, 2048, linkStatusRequestTimeout,
            Duration.ofMillis(500), new TcpAssociation("127.0.0.1", port, null,
                TcpEndPointType.INITIATING, Duration.ofMillis(100), null),
            executors.scheduledExecutor),
        fragment -> received.add(copy(fragment)));
  }

  /**
   * Drains the fragment's remaining bytes into a new array, so the queued value does not depend on
   * the buffer.
   */
  private static byte[] copy(ByteBuffer fragment) {
    byte[] bytes = new byte[fragment.remaining()];
    fragment.get(bytes);
    return bytes;
  }

  private static final class Recorder implements TcpConnectionListener {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override public void connecting() {}

    @Override public void connected() {
      events.add("connected");
    }

    @Override public void disconnected(String message) {
      events.add("disconnected: " + message);
    }

    @Override public void connectingFailed(String message) {
      events.add("connectingFailed: " + message);
    }
  }
}
