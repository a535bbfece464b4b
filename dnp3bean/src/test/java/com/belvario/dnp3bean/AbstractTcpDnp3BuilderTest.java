/*
 * Checks that TcpBuilder setters accept the limits of each range and reject values just outside
 * them.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class AbstractTcpDnp3BuilderTest {

  @Test
  void rejectsValuesOutsideTheRangesTheHelpStates() {
    Master.TcpBuilder builder = Master.newTcpBuilder();
    // The accepted limits: ports 1 and 65535, send fragment size 249, receive size 65535 and a
    // zero interval.
    builder.listeningPort(1).listeningPort(65535)
        .maxSendMessageFragmentSize(249).maxReceiveMessageFragmentSize(65535)
        .reconnectInterval(Duration.ZERO);
    // Each value lies one step past a limit accepted above, e.g. port 0 and 65536, send size 248.
    assertThrows(IllegalArgumentException.class, () -> builder.listeningPort(0));
    assertThrows(IllegalArgumentException.class, () -> builder.listeningPort(65536));
    assertThrows(IllegalArgumentException.class, () -> builder.maxSendMessageFragmentSize(248));
    assertThrows(IllegalArgumentException.class,
        () -> builder.maxReceiveMessageFragmentSize(65536));
    assertThrows(IllegalArgumentException.class,
        () -> builder.linkStatusRequestTimeout(Duration.ofSeconds(-1)));
    // Null gives a NullPointerException, while a negative duration gives IllegalArgumentException.
    assertThrows(NullPointerException.class, () -> builder.linkStatusResponseTimeout(null));
  }
}
