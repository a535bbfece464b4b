package com.belvario.dnp3bean.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.Master;
import com.belvario.dnp3bean.Outstation;
import com.belvario.dnp3bean.ReadRequest;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import picocli.CommandLine;

/** The shipped example config served to a master over loopback. */
class ExampleOutstationTest {

  /** Points as text; those with a time are events. */
  private static List<String> integrityPoll(Master master) throws Exception {
    List<DataPoint> points =
        master.read(ReadRequest.newBuilder().integrityPoll().build()).dataPoints();
    return points.stream()
        .map(dp -> dp.address() + "=" + dp.value() + (dp.flags().isEmpty() ? "" : " " + dp.flags())
            + (dp.timestamp().isPresent() ? " event" : ""))
        .collect(Collectors.toList());
  }

  @Test
  void integrityPollsShowUpdatedValuesThenEventsGone() throws Exception {
    OutstationConfigParser.DataSourceAndBuffer config =
        OutstationConfigParser.parse(new File("outstation.yaml"));
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    try (Outstation outstation = Outstation.newTcpBuilder().listeningPort(port)
            .dataSource(config.dataSource).eventBuffer(config.eventBuffer).build();
        Master master = Master.newTcpBuilder().outstationPort(port).build()) {
      master.awaitConnection(Duration.ofSeconds(10));
      // Analog 1 moves by less than its deadband of 5 and keeps its flags: no event.
      assertEquals(0, new CommandLine(new UpdateDataAction(config.dataSource)).execute(
          "BINARY_INPUT", "0", "true", "ANALOG_INPUT", "0", "23.0",
          "ANALOG_INPUT", "1", "3.0", "-f", "OFFLINE"));

      List<String> staticPoints = List.of("BINARY_INPUT[0]=true", "BINARY_INPUT[1]=false [OFFLINE]",
          "BINARY_INPUT[2]=true", "BINARY_INPUT[3]=false [OFFLINE]", "ANALOG_INPUT[0]=23",
          "ANALOG_INPUT[1]=3 [OFFLINE]", "ANALOG_INPUT[2]=10");
      List<String> expected =
          new ArrayList<>(List.of("BINARY_INPUT[0]=true event", "ANALOG_INPUT[0]=23 event"));
      expected.addAll(staticPoints);
      assertEquals(expected, integrityPoll(master));
      assertEquals(staticPoints, integrityPoll(master));
    }
  }
}
