/*
 * Runs an Outstation over loopback and reads from it in two ways. The first test uses a Master for
 * class, group, static and range reads whose answers span several fragments. The second uses a
 * bare data-link association that sends hand-built application fragments and gets each response
 * back as bytes. Both use the fragment size and event queue set in outstation(), and results are
 * compared as text, where a point with a timestamp counts as an event.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvario.dnp3bean.DataSource.EventTrigger;
import com.belvario.dnp3bean.internal.applicationlayer.DataLinkAssociationManager;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.network.tcp.TcpAssociation;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** An outstation serving reads over loopback. */
class OutstationReadTest {

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** One binary input (class 1) and 60 analog inputs (class 2). */
  private static DataSource dataSource() {
    // The test below expects the first update to give one event for each of these 61 points: 1 in
    // class 1 and 60 in class 2.
    DataSource.Builder builder = DataSource.newBuilder().binaryInput(0, EventClass.CLASS_1,
        EventTrigger.DATA_CHANGE, Variation.BINARY_INPUT_EVENT_WITH_ABS_TIME);
    for (int i = 0; i < 60; i++) {
      builder.analogInput(i, EventClass.CLASS_2, EventTrigger.DATA_CHANGE,
          Variation.ANALOG_INPUT_INT32_NO_FLAGS, Variation.ANALOG_INPUT_EVENT_INT32_WITH_TIME);
    }
    return builder.build();
  }

  private static Outstation outstation(int port, DataSource dataSource, ConnectionLatch latch)
      throws Exception {
    // A send fragment size of 249 is what makes the 60 analog events need several fragments.
    return Outstation.newTcpBuilder().listeningPort(port).dataSource(dataSource)
        .tcpConnectionListener(latch)
        .eventBuffer(QueueEventBuffer.newBuilder().allGroupsQueue(100).build())
        .maxSendMessageFragmentSize(249).build();
  }

  /** Points as text; those with a time are events. */
  private static List<String> text(List<DataPoint> points) {
    // Each point becomes its address, "=", its value, and " event" when it has a timestamp, e.g.
    // BINARY_INPUT[0]=true event.
    return points.stream()
        .map(dp -> dp.address() + "=" + dp.value() + (dp.timestamp().isPresent() ? " event" : ""))
        .collect(Collectors.toList());
  }

  /**
   * Expected text for indexes from inclusive to to exclusive, each with the value 100 + index:
   * analogs(10, 13, ".0") gives ANALOG_INPUT[10]=110.0 up to ANALOG_INPUT[12]=112.0.
   */
  private static List<String> analogs(int from, int to, String suffix) {
    List<String> points = new ArrayList<>();
    for (int i = from; i < to; i++) {
      points.add("ANALOG_INPUT[" + i + "]=" + (100 + i) + suffix);
    }
    return points;
  }

  @Test
  void classGroupAndStaticReadsOverSeveralFragments() throws Exception {
    int port = freePort();
    DataSource dataSource = dataSource();
    ConnectionLatch outstationConnected = new ConnectionLatch();
    try (Outstation outstation = outstation(port, dataSource, outstationConnected);
        Master master = Master.newTcpBuilder().outstationPort(port).build()) {
      outstationConnected.await();
      master.awaitConnection(Duration.ofSeconds(10));
      List<DataPoint> update = new ArrayList<>();
      update.add(DataPoint.of(StaticGroup.BINARY_INPUT, 0, Binary.TRUE));
      for (int i = 0; i < 60; i++) {
        update.add(DataPoint.of(StaticGroup.ANALOG_INPUT, i, AnalogInt32.valueOf(100 + i)));
      }
      // One update for all 61 points; every read below is answered from it.
      dataSource.update(update);

      // An event asked for by class and by group is sent once.
      assertEquals(List.of("BINARY_INPUT[0]=true event"), text(master.read(ReadRequest.newBuilder()
          .readAll(Variation.CLASS_1).readAll(Variation.BINARY_INPUT_EVENT_ANY).build())
          .dataPoints()));
      // 60 analog events take several fragments, each confirmed.
      assertEquals(analogs(0, 60, " event"), text(master.read(ReadRequest.newBuilder()
          .readAll(Variation.ANALOG_INPUT_EVENT_ANY).build()).dataPoints()));
      // The confirmed events are gone; class 0 is the static data.
      List<String> expected = new ArrayList<>(List.of("BINARY_INPUT[0]=true"));
      expected.addAll(analogs(0, 60, ""));
      // Static data comes back without timestamps, the binary input first and then the analog
      // inputs by index.
      assertEquals(expected,
          text(master.read(ReadRequest.newBuilder().integrityPoll().build()).dataPoints()));
      // A range in a given variation.
      assertEquals(analogs(10, 13, ".0"), text(master.read(ReadRequest.newBuilder()
          .readRange(Variation.ANALOG_INPUT_FLOAT_WITH_FLAGS, 10, 12).build()).dataPoints()));
    }
  }

  @Test
  void unconfirmedEventsAreSentAgainAndUnsupportedRequestsAnswered() throws Exception {
    int port = freePort();
    DataSource dataSource = dataSource();
    // Provides the executors the link below needs; closed after the link in the finally block.
    Master.TcpBuilder.ExecutorsResource executors = new Master.TcpBuilder.ExecutorsResource(0);
    BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    AtomicBoolean linkUp = new AtomicBoolean();
    // Only connected and disconnected matter here: they keep linkUp in step with the link, which
    // the test polls before sending.
    TcpConnectionListener listener = new TcpConnectionListener() {
      @Override public void connecting() {}

      @Override public void connected() {
        linkUp.set(true);
      }

      @Override public void disconnected(String message) {
        linkUp.set(false);
      }

      @Override public void connectingFailed(String message) {}
    };
    // A bare master link that confirms only when told to.
    ConnectionLatch outstationConnected = new ConnectionLatch();
    try (Outstation outstation = outstation(port, dataSource, outstationConnected)) {
      DataLinkAssociationManager link = new DataLinkAssociationManager(4096, listener,
          executors.executor,
          () -> new DataLinkAssociation(true, 0, 1, 2048, Duration.ofSeconds(60),
              Duration.ofSeconds(10), new TcpAssociation("127.0.0.1", port, null,
                  TcpEndPointType.INITIATING, Duration.ofMillis(100), null),
              executors.scheduledExecutor),
          fragment -> {
            // Copies the bytes from position to limit into a new array, so each queued response
            // can still be checked after the callback has returned.
            byte[] bytes = new byte[fragment.remaining()];
            fragment.get(bytes);
            received.add(bytes);
          });
      try {
        outstationConnected.await();
        // Nothing is sent until the listener has reported the link as connected.
        while (!linkUp.get()) {
          Thread.sleep(10);
        }
        dataSource.update(DataPoint.of(StaticGroup.BINARY_INPUT, 0, Binary.TRUE));
        byte[] readClass1 = {(byte) 0xC0, 0x01, 60, 2, 0x06};
        // No confirmation is sent in this loop, so the second read gets the same event again.
        for (int seq = 0; seq < 2; seq++) {
          // The low bits of the first byte carry the sequence number, and the response must carry
          // the same one.
          readClass1[0] = (byte) (0xC0 | seq);
          link.send(ByteBuffer.wrap(readClass1));
          byte[] response = received.poll(5, TimeUnit.SECONDS);
          // FIR, FIN and CON with the request's sequence number.
          assertEquals(0xE0 | seq, response[0] & 0xFF);
          assertEquals(List.of("BINARY_INPUT[0]=true event"), text(decode(response).dataPoints));
        }
        // After this message the next class 1 read returns no points, so the event counts as
        // confirmed.
        link.send(ByteBuffer.wrap(new byte[] {(byte) 0xC1, 0x00}));
        readClass1[0] = (byte) 0xC2;
        link.send(ByteBuffer.wrap(readClass1));
        assertEquals(List.of(), text(decode(received.poll(5, TimeUnit.SECONDS)).dataPoints));

        // Indexes read, WRITE, a header cut short, and all and range reads of a group never
        // configured.
        byte[][] requests = {{(byte) 0xC3, 0x01, 30, 0, 0x17, 1, 0}, {(byte) 0xC4, 0x02, 80, 1},
            {(byte) 0xC5, 0x01, 60}, {(byte) 0xC6, 0x01, 3, 0, 0x06},
            {(byte) 0xC7, 0x01, 3, 2, 0x00, 0, 1}};
        List<InternalIndication> answers = new ArrayList<>();
        // One request at a time, each answered before the next goes out, so the answers line up
        // with the requests.
        for (byte[] request : requests) {
          link.send(ByteBuffer.wrap(request));
          Set<InternalIndication> iin = decode(received.poll(5, TimeUnit.SECONDS))
              .internalIndications;
          // Only indications with an ordinal of 8 or more are kept; the assertion expects exactly
          // one of them per request, in request order.
          answers.addAll(iin.stream().filter(i -> i.ordinal() >= 8).collect(Collectors.toList()));
        }
        assertEquals(List.of(InternalIndication.OBJECT_UNKNOWN,
            InternalIndication.NO_FUNC_CODE_SUPPORT, InternalIndication.PARAMETER_ERROR,
            InternalIndication.OBJECT_UNKNOWN, InternalIndication.OBJECT_UNKNOWN), answers);
      } finally {
        link.close();
        executors.close();
      }
    }
  }

  private static ReadResponseInternal decode(byte[] response) throws Exception {
    // The first two bytes, the control byte checked above and the one after it, are skipped, and
    // the rest is read little-endian.
    return new ReadResponseInternal(
        ByteBuffer.wrap(response, 2, response.length - 2).order(ByteOrder.LITTLE_ENDIAN));
  }
}
