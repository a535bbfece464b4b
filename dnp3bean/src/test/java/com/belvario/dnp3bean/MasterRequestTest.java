/*
 * Drives a Master through its requests and checks what reaches the other side. StandIn runs in a
 * separate JVM and prints each request it gets as a line starting with "<- ", so the tests can
 * compare function, sequence number and object bytes; lines typed to its input make it send
 * unsolicited responses. Other tests use the project's Outstation to get a rejection in the
 * internal indications, and a bare ServerSocket that stays silent or is closed to check the
 * fragment timeout and the failure on a lost connection. Each test waits for the connection before
 * its first request.
 */
package com.belvario.dnp3bean;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/** The master's requests, against the stand-in device, the project's outstation or a bare socket. */
class MasterRequestTest {

  /**
   * Built once and shared by several tests; StandIn prints its objects as 3C 02 06.
   */
  private static final ReadRequest READ_CLASS_1 =
      ReadRequest.newBuilder().readAll(Variation.CLASS_1).build();

  /**
   * Binding to port 0 lets the system pick an unused port; the socket is closed again before the
   * number is returned.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void writeOperateAssignClassesAndUnsolicitedAgainstStandIn() throws Exception {
    // The event listener puts each list of unsolicited points here, so the test can wait for them
    // with a timeout.
    BlockingQueue<List<DataPoint>> events = new LinkedBlockingQueue<>();
    try (StandIn standIn = new StandIn();
        Master master = Master.newTcpBuilder().outstationPort(standIn.port)
            .eventListener(events::add).build()) {
      master.awaitConnection(Duration.ofSeconds(10));

      // The stand-in clears its restart bit, so the response has no IIN left.
      assertEquals(Set.of(), master.write(
          WriteRequest.newBuilder().clearDeviceRestartIndication().build()));
      assertEquals("<- WRITE seq 0, objects: 50 01 00 07 07 00", standIn.nextRequest());

      // Select then operate, each with its own sequence number: g41v1, 0x17, index 1, 23, status 0.
      assertEquals(Set.of(), master.operate(OperateRequest.newBuilder()
          .operateAnalogOutput(1, AnalogInt32.valueOf(23)).build(),
          OperateRequest.OperationMode.SELECT));
      // One operate call in SELECT mode sends two requests, the SELECT and then the OPERATE, with
      // identical objects.
      assertEquals("<- SELECT seq 1, objects: 29 01 17 01 01 17 00 00 00 00",
          standIn.nextRequest());
      assertEquals("<- OPERATE seq 2, objects: 29 01 17 01 01 17 00 00 00 00",
          standIn.nextRequest());
      assertEquals(Set.of(), master.operate(OperateRequest.newBuilder()
          .operateAnalogOutput(2, AnalogFloat.valueOf(2.5f)).build(),
          OperateRequest.OperationMode.DIRECT));
      assertEquals("<- DIRECT_OPERATE seq 3, objects: 29 03 17 01 02 00 00 20 40 00",
          standIn.nextRequest());

      // Class 2 to all analog inputs (g60v3, g30v0 0x06), none to binary inputs 0-3 (g60v1,
      // g1v0 0x00).
      master.assignClasses(AssignClassesRequest.newBuilder()
          .assignClassToStaticGroup(EventClass.CLASS_2, StaticGroup.ANALOG_INPUT)
          .assignClassToRange(EventClass.NONE, StaticGroup.BINARY_INPUT, 0, 3).build());
      assertEquals("<- ASSIGN_CLASS seq 4, objects: 3C 03 06 1E 00 06 3C 01 06 01 00 00 00 03",
          standIn.nextRequest());

      // Each true argument adds one header, in argument order: (true, false, true) gives these
      // two, and the (false, true, false) below gives the one between them, 3C 03.
      master.enableUnsolicited(true, false, true);
      assertEquals("<- ENABLE_UNSOLICITED seq 5, objects: 3C 02 06 3C 04 06",
          standIn.nextRequest());
      // Makes StandIn send an unsolicited response; as the next lines check, "5 true" gives binary
      // input 5 with the value true.
      standIn.type("5 true");
      List<DataPoint> received = events.poll(10, TimeUnit.SECONDS);
      assertNotNull(received);
      assertEquals(DpAddress.of(StaticGroup.BINARY_INPUT, 5), received.get(0).address());
      assertEquals(Binary.TRUE, received.get(0).value());
      // The master confirms the unsolicited response with a sequence number of its own, starting
      // at 0 and marked UNS, apart from the solicited count, which is at 5 here.
      assertEquals("<- CONFIRM seq 0 (UNS), objects: (none)", standIn.nextRequest());
      // A quick run of unsolicited responses reaches the listener in the order they were sent.
      standIn.type(IntStream.range(0, 50).mapToObj(i -> i + " true").collect(joining("\n")));
      List<Integer> indexes = new ArrayList<>();
      // A list may hold more than one point, so the loop counts points, not lists, until all 50
      // indexes have arrived.
      while (indexes.size() < 50) {
        received = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(received);
        received.forEach(dataPoint -> indexes.add(dataPoint.address().index()));
      }
      assertEquals(IntStream.range(0, 50).boxed().collect(toList()), indexes);
      master.disableUnsolicited(false, true, false);
      // The 50 confirms are printed in between, so nextRequest would return a CONFIRM; searching
      // for the DISABLE prefix skips them.
      assertEquals("<- DISABLE_UNSOLICITED seq 6, objects: 3C 03 06",
          standIn.nextLineStartingWith("<- DISABLE"));

      // Sequence numbers run up to 15, then start again at 0.
      for (int seq = 7; seq <= 16; seq++) {
        master.read(READ_CLASS_1);
        // The tenth read has seq 16, and 16 % 16 gives the expected 0.
        assertEquals("<- READ seq " + (seq % 16) + ", objects: 3C 02 06", standIn.nextRequest());
      }
    }
  }

  @Test
  void failedSelectIsNotFollowedByOperate() throws Exception {
    try (StandIn standIn = new StandIn();
        Master master = Master.newTcpBuilder().outstationPort(standIn.port).build()) {
      master.awaitConnection(Duration.ofSeconds(10));
      OperateRequest request =
          OperateRequest.newBuilder().operateAnalogOutput(12, AnalogInt32.valueOf(23)).build();

      // The stand-in has outputs 0-9: index 12 is echoed with status 4, not supported.
      Dnp3OperateException e = assertThrows(Dnp3OperateException.class,
          () -> master.operate(request, OperateRequest.OperationMode.SELECT));
      assertTrue(e.isSelect());
      // The exception carries the echoed points, so the status of the rejected output can be read
      // from its first value.
      assertEquals(4, ((AnalogControl) e.getDataPoints().get(0).value()).status());
      // This read gives StandIn another request to print; since the READ, seq 1, is the very next
      // line after the SELECT, no OPERATE went out in between.
      master.read(READ_CLASS_1);
      assertTrue(standIn.nextRequest().startsWith("<- SELECT seq 0"));
      assertTrue(standIn.nextRequest().startsWith("<- READ seq 1"));

      e = assertThrows(Dnp3OperateException.class,
          () -> master.operate(request, OperateRequest.OperationMode.DIRECT));
      assertFalse(e.isSelect());
    }
  }

  @Test
  void selectRejectedInIinByTheProjectsOutstation() throws Exception {
    int port = freePort();
    // The data source has no analog output, and the select on analog output 0 comes back with
    // NO_FUNC_CODE_SUPPORT among the internal indications.
    DataSource dataSource = DataSource.newBuilder().binaryInput(0, EventClass.CLASS_1,
        DataSource.EventTrigger.DATA_CHANGE, Variation.BINARY_INPUT_EVENT_WITH_ABS_TIME).build();
    ConnectionLatch outstationConnected = new ConnectionLatch();
    try (Outstation outstation = Outstation.newTcpBuilder().listeningPort(port)
            .dataSource(dataSource).tcpConnectionListener(outstationConnected).build();
        Master master = Master.newTcpBuilder().outstationPort(port).build()) {
      // The latch waits until the outstation reports the TCP connection, then the master waits
      // until it is connected itself.
      outstationConnected.await();
      master.awaitConnection(Duration.ofSeconds(10));
      Dnp3OperateException e = assertThrows(Dnp3OperateException.class,
          () -> master.operate(OperateRequest.newBuilder()
              .operateAnalogOutput(0, AnalogInt16.valueOf((short) 1)).build(),
              OperateRequest.OperationMode.SELECT));
      assertTrue(e.isSelect());
      assertTrue(e.getInternalIndications().contains(InternalIndication.NO_FUNC_CODE_SUPPORT));
    }
  }

  @Test
  void tooLargeRequestIsRejectedAndUnansweredFragmentTimesOut() throws Exception {
    // The socket is never accepted, but the connection still completes, so the master connects and
    // its request gets no answer.
    try (ServerSocket silent = new ServerSocket(0);
        Master master = Master.newTcpBuilder().outstationPort(silent.getLocalPort())
            .maxSendMessageFragmentSize(249).responseFragmentTimeout(Duration.ofMillis(300))
            .build()) {
      master.awaitConnection(Duration.ofSeconds(10));
      // 300 two-byte indexes do not fit into one fragment of 249 bytes.
      int[] indexes = IntStream.range(0, 300).toArray();
      // The oversized request throws IllegalArgumentException, and the master still handles the
      // next read, which reaches the timeout.
      assertThrows(IllegalArgumentException.class, () -> master.read(ReadRequest.newBuilder()
          .readIndexes(Variation.ANALOG_INPUT_ANY, indexes).build()));
      // With the socket open and silent, only the 300 ms fragment timeout ends the wait, so the
      // error is a timeout and not a RemoteDisconnectedException.
      IOException e = assertThrows(IOException.class, () -> master.read(READ_CLASS_1));
      assertFalse(e instanceof RemoteDisconnectedException);
      assertTrue(e.getMessage().contains("Timeout"), e.getMessage());
    }
  }

  @Test
  void lostOrMissingConnectionFailsTheRequest() throws Exception {
    // No fragment timeout: only the lost connection ends the wait.
    try (ServerSocket server = new ServerSocket(0);
        Master master = Master.newTcpBuilder().outstationPort(server.getLocalPort())
        .responseFragmentTimeout(Duration.ZERO).build()) {
      Socket socket = server.accept();
      master.awaitConnection(Duration.ofSeconds(10));
      // The read runs on another thread so the test can cut the connection while it waits; get
      // unwraps the CompletionException, leaving the master's exception as the cause of the
      // ExecutionException.
      CompletableFuture<ReadResponse> read = CompletableFuture.supplyAsync(() -> {
        try {
          return master.read(READ_CLASS_1);
        } catch (Exception e) {
          throw new CompletionException(e);
        }
      });
      // the request's first byte has arrived
      assertTrue(socket.getInputStream().read() >= 0);
      // Closing the listening socket first means the master cannot connect again, so the read
      // after this one also fails with RemoteDisconnectedException.
      server.close();
      socket.close();
      ExecutionException e =
          assertThrows(ExecutionException.class, () -> read.get(10, TimeUnit.SECONDS));
      assertTrue(e.getCause() instanceof RemoteDisconnectedException, e.getCause().toString());
      assertThrows(RemoteDisconnectedException.class, () -> master.read(READ_CLASS_1));
    }
  }

  /** The stand-in device in a JVM of its own, with its output lines collected. */
  private static final class StandIn implements AutoCloseable {
    final int port;
    final Process process;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandIn() throws Exception {
      port = freePort();
      // Uses the java of the current JVM, with the stub classes from the stubs module's build
      // output, found relative to the working directory; stderr is merged so its lines are
      // collected too.
      process = new ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", Path.of("..", "stubs", "target", "classes").toString(),
          "com.belvario.dnp3bean.stubs.StandInOutstation", "--port", String.valueOf(port))
          .redirectErrorStream(true).start();
      Thread reader = new Thread(() -> collectLines(process.getInputStream()));
      reader.setDaemon(true);
      reader.start();
      // The constructor returns only after the process has printed its startup line, so no request
      // is sent before that.
      nextLineStartingWith("Stand-in outstation on port");
    }

    private void collectLines(InputStream inputStream) {
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        // Reads until the process closes its output; every line is queued, including ones the
        // tests never ask for.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          lines.add(line);
        }
      } catch (IOException ignored) {
        // the process ended
      }
    }

    /**
     * Waits up to 10 seconds for each line; lines that do not match are dropped for good and
     * listed in the failure message if no match comes.
     */
    private String nextLineStartingWith(String prefix) throws InterruptedException {
      List<String> skipped = new ArrayList<>();
      while (true) {
        String line = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "No line starting with '" + prefix + "' after " + skipped);
        if (line.startsWith(prefix)) {
          return line;
        }
        skipped.add(line);
      }
    }

    /** The next request the stand-in printed. */
    String nextRequest() throws InterruptedException {
      return nextLineStartingWith("<- ");
    }

    void type(String line) throws IOException {
      // The flush makes the line reach the process at once instead of staying in the stream's
      // buffer.
      process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
      process.getOutputStream().flush();
    }

    @Override
    public void close() throws InterruptedException {
      // Waiting for the process to end releases its port before the next test starts.
      process.destroy();
      process.waitFor();
    }
  }
}
