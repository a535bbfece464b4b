package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.SharedResourceProvider;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Settings shared by the master's and the outstation's TCP builders. The setters are not public
 * here; each builder overrides the ones it offers publicly.
 */
abstract class AbstractTcpDnp3Builder<T extends AbstractTcpDnp3Builder<T>> {

  private static final AtomicLong nextId = new AtomicLong(1);

  /**
   * Stored for a zero link status timeout (disabled): the data link layer schedules it as given,
   * and this delay never elapses.
   */
  private static final Duration NEVER = Duration.ofNanos(Long.MAX_VALUE);

  /** Unique per builder; names the threads of the executors. */
  final long id = nextId.getAndIncrement();

  /** Created once per builder and kept by reset(): all objects it builds share one executor pair. */
  final SharedResourceProvider<Master.TcpBuilder.ExecutorsResource> sharedExecutorsProvider =
      new SharedResourceProvider<>();

  TcpEndPointType tcpEndPointType;
  int listeningPort;
  // null: any local address
  InetAddress localAddress;
  Duration reconnectInterval;
  int masterDlAddress;
  int outstationDlAddress;
  Duration linkStatusRequestTimeout;
  Duration linkStatusResponseTimeout;
  // may be null
  TcpConnectionListener tcpConnectionListener;
  int maxSendMessageFragmentSize;
  int maxReceiveMessageFragmentSize;

  abstract T self();

  /** Restores the defaults; subclasses then set their own. */
  public T reset() {
    tcpEndPointType = TcpEndPointType.INITIATING;
    listeningPort = 20000;
    localAddress = null;
    reconnectInterval = Duration.ofSeconds(5);
    masterDlAddress = 0;
    outstationDlAddress = 1;
    linkStatusRequestTimeout = Duration.ofSeconds(60);
    linkStatusResponseTimeout = Duration.ofSeconds(10);
    tcpConnectionListener = null;
    maxSendMessageFragmentSize = 2048;
    maxReceiveMessageFragmentSize = 4096;
    return self();
  }

  T listeningPort(int listeningPort) {
    this.listeningPort = ObjectsHelper.checkClosedRange(listeningPort, 1, 65535, "listeningPort");
    return self();
  }

  T localAddress(InetAddress localAddress) {
    this.localAddress = localAddress;
    return self();
  }

  T endPointType(TcpEndPointType tcpEndPointType) {
    this.tcpEndPointType = ObjectsHelper.requireNonNullWithName(tcpEndPointType, "tcpEndPointType");
    return self();
  }

  T reconnectInterval(Duration reconnectInterval) {
    this.reconnectInterval =
        ObjectsHelper.requireNonNullAndNonNegative(reconnectInterval, "reconnectInterval");
    return self();
  }

  T tcpConnectionListener(TcpConnectionListener tcpConnectionListener) {
    this.tcpConnectionListener = tcpConnectionListener;
    return self();
  }

  T masterDlAddress(int masterDlAddress) {
    this.masterDlAddress = masterDlAddress;
    return self();
  }

  T outstationDlAddress(int outstationDlAddress) {
    this.outstationDlAddress = outstationDlAddress;
    return self();
  }

  /** Idle time after which a link status is requested; zero disables the request. */
  T linkStatusRequestTimeout(Duration timeout) {
    this.linkStatusRequestTimeout = zeroAsNever(
        ObjectsHelper.requireNonNullAndNonNegative(timeout, "linkStatusRequestTimeout"));
    return self();
  }

  /** Time to wait for the link status; zero waits without end. */
  T linkStatusResponseTimeout(Duration timeout) {
    this.linkStatusResponseTimeout = zeroAsNever(
        ObjectsHelper.requireNonNullAndNonNegative(timeout, "linkStatusResponseTimeout"));
    return self();
  }

  T maxSendMessageFragmentSize(int size) {
    this.maxSendMessageFragmentSize =
        ObjectsHelper.checkClosedRange(size, 249, 65535, "maxSendMessageFragmentSize");
    return self();
  }

  T maxReceiveMessageFragmentSize(int size) {
    this.maxReceiveMessageFragmentSize =
        ObjectsHelper.checkClosedRange(size, 249, 65535, "maxReceiveMessageFragmentSize");
    return self();
  }

  private static Duration zeroAsNever(Duration duration) {
    return duration.isZero() ? NEVER : duration;
  }
}
