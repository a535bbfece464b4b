package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.network.tcp.ListeningEndPoint;
import com.belvario.dnp3bean.internal.network.tcp.TcpAssociation;
import com.belvario.dnp3bean.internal.network.tcp.TcpServer;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.NamedThreadFactory;
import com.belvario.dnp3bean.internal.util.SharedResource;
import com.belvario.dnp3bean.internal.util.SharedResourceProvider;
import com.belvario.dnp3bean.internal.util.TaskForwardingScheduledExecutorService;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/** The master class manages the DNP3 communication with an outstation. */
public final class Master implements AutoCloseable {

  private final SharedResource<TcpBuilder.ExecutorsResource> sharedExecutors;
  private final Object closeLock = new Object();
  // may be null
  private final ListeningEndPoint listeningEndPoint;
  private final MasterRequestManager masterRequestManager;
  private final Future<?> demoExpirationFuture;
  private boolean closed = false;

  /**
   * On any failure, everything acquired so far is released before rethrowing: the endpoint first,
   * then the shared executors.
   */
  private Master(TcpBuilder tcpBuilder) throws ListeningEndPointException {
    // Builders with the same shared provider reuse one executor pair, and the first acquire
    // creates it.
    sharedExecutors = tcpBuilder.sharedExecutorsProvider.acquire(() -> new TcpBuilder.ExecutorsResource(tcpBuilder.id));

    try {
      final ExecutorService executor = sharedExecutors.get().executor;
      final ScheduledExecutorService scheduledExecutor = sharedExecutors.get().scheduledExecutor;

      if (tcpBuilder.tcpEndPointType.isListening()) {
        listeningEndPoint = ListeningEndPoint.create(
            tcpBuilder.listeningPort,
            tcpBuilder.localAddress,
            Collections.singletonList(tcpBuilder.outstationHost),
            tcpBuilder.sharedTcpServersProvider,
            executor);
      } else {
        listeningEndPoint = null;
      }

      try {
        // A factory rather than an instance, so that the request manager can create a new data
        // link association when it needs one.
        final Supplier<DataLinkAssociation> dataLinkAssociationFactory = () -> new DataLinkAssociation(
            true,
            tcpBuilder.masterDlAddress,
            tcpBuilder.outstationDlAddress,
            tcpBuilder.maxSendMessageFragmentSize,
            tcpBuilder.linkStatusRequestTimeout,
            tcpBuilder.linkStatusResponseTimeout,
            new TcpAssociation(
                tcpBuilder.outstationHost,
                tcpBuilder.outstationPort,
                tcpBuilder.localAddress,
                tcpBuilder.tcpEndPointType,
                tcpBuilder.reconnectInterval,
                listeningEndPoint),
            scheduledExecutor);

        masterRequestManager = new MasterRequestManager(
            tcpBuilder.tcpConnectionListener,
            executor,
            dataLinkAssociationFactory,
            tcpBuilder.maxSendMessageFragmentSize,
            tcpBuilder.maxReceiveMessageFragmentSize,
            tcpBuilder.responseFragmentTimeout,
            new EventReporter(tcpBuilder.eventListener, executor));
      } catch (final RuntimeException e) {
          CloseHelper.closeNullableSilently(listeningEndPoint);
        throw e;
      }

      // Scheduled last, so a failure here still closes the shared executors in the outer catch.
      demoExpirationFuture = DemoChecker.closeAfterDemoExpiration(this, scheduledExecutor);
    } catch (final RuntimeException | ListeningEndPointException e) {
      sharedExecutors.close();
      throw e;
    }
  }

  /** Creates a new {@link TcpBuilder} for a master that will connect to a slave tcp endpoint. */
  public static TcpBuilder newTcpBuilder() {
    return new TcpBuilder();
  }

  /** Shuts down the master and cancels any pending requests. */
  @Override
  public void close() {
    // Only the flag flip is synchronized. Releasing resources happens outside the lock and runs at
    // most once.
    synchronized (closeLock) {
      if (closed) {
        return;
      }

      closed = true;
    }

      if (listeningEndPoint != null) {
          listeningEndPoint.close();
      }

    demoExpirationFuture.cancel(false);
    masterRequestManager.close();
    // Closed last, because the components above may still use these executors while shutting down.
    sharedExecutors.close();
  }

  /**
   * Read at least one value from the outstation and wait until values or errors are received
   * completely for this request.
   *
   * @return ReadResponse containing all values defined by the {@code ReadRequest}.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   */
  public ReadResponse read(final ReadRequest request) throws IOException, InterruptedException {
    Objects.requireNonNull(request);

    final List<Response> internalReadResponseFragments =
        masterRequestManager.request(request, ReadResponseInternal::new);

    return new ReadResponse(internalReadResponseFragments);
  }

  /**
   * Request an outstation to change the configured classes of specific records. This is commonly
   * done by a master to adjust certain event priorities.
   *
   * <p>This method blocks until an outstation confirmation is received or the request throws.
   *
   * @return a set of indications received from the outstation.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   */
  public Set<InternalIndication> assignClasses(final AssignClassesRequest request)
      throws IOException, InterruptedException {
    Objects.requireNonNull(request);

    final List<Response> responses = masterRequestManager.request(request, NullResponse::new);
    // A single NullResponse is expected for non-read requests, so only the first fragment is used.
    return ((NullResponse) responses.get(0)).internalIndications;
  }

  /**
   * Write a value to one or more points while waiting for the requests to complete.
   *
   * @return a set of indications received from the outstation.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   */
  public Set<InternalIndication> write(final WriteRequest request)
      throws IOException, InterruptedException {
    Objects.requireNonNull(request);

    final List<Response> responses = masterRequestManager.request(request, NullResponse::new);
    return ((NullResponse) responses.get(0)).internalIndications;
  }

  /**
   * Enable unsolicited responses for the specified classes.
   *
   * @param enableClass1 Enables class 1 events for unsolicited responses.
   * @param enableClass2 Enables class 2 events for unsolicited responses.
   * @param enableClass3 Enables class 3 events for unsolicited responses.
   * @return a set of indications received from the outstation.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   * @throws IllegalArgumentException if no class is enabled.
   */
  public Set<InternalIndication> enableUnsolicited(
      boolean enableClass1,
      boolean enableClass2,
      boolean enableClass3) throws IOException, InterruptedException {
    // With every class false the request would change nothing, so it is rejected.
    if (!enableClass1 && !enableClass2 && !enableClass3) {
      throw new IllegalArgumentException(
          "No class shall be enabled. At least one class needs to be enabled.");
    }

    final EnableUnsolicitedRequest request =
        new EnableUnsolicitedRequest(enableClass1, enableClass2, enableClass3);
    final List<Response> responses = masterRequestManager.request(request, NullResponse::new);
    return ((NullResponse) responses.get(0)).internalIndications;
  }

  /**
   * Disable unsolicited responses for the specified classes.
   *
   * @param disableClass1 Disables class 1 events for unsolicited responses.
   * @param disableClass2 Disables class 2 events for unsolicited responses.
   * @param disableClass3 Disables class 3 events for unsolicited responses.
   * @return a set of indications received from the outstation.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   * @throws IllegalArgumentException if no class is disabled.
   */
  public Set<InternalIndication> disableUnsolicited(
      final boolean disableClass1,
      final boolean disableClass2,
      final boolean disableClass3) throws IOException, InterruptedException {
    if (!disableClass1 && !disableClass2 && !disableClass3) {
      throw new IllegalArgumentException(
          "No class shall be disabled. At least one class needs to be disabled.");
    }

    final DisableUnsolicitedRequest request =
        new DisableUnsolicitedRequest(disableClass1, disableClass2, disableClass3);
    final List<Response> responses = masterRequestManager.request(request, NullResponse::new);
    return ((NullResponse) responses.get(0)).internalIndications;
  }

  /**
   * Operate outputs on the outstation: select them and then operate them, each step with a
   * request of its own, or operate them directly.
   *
   * @return a set of indications received from the outstation for the last step.
   * @throws Dnp3OperateException if the outstation reports that a step failed, in its internal
   *     indications or in the status of an echoed point. A failed select is not followed by an
   *     operate.
   * @throws RemoteDisconnectedException if the client is disconnected from any remote or no
   *     connection attempt has as of yet succeeded.
   */
  public Set<InternalIndication> operate(
      final OperateRequest request, final OperateRequest.OperationMode operationMode)
      throws IOException, InterruptedException, Dnp3OperateException {
    Objects.requireNonNull(request);
    Objects.requireNonNull(operationMode);

    if (operationMode == OperateRequest.OperationMode.DIRECT) {
      return OperateRequest.checkResponse(
          masterRequestManager.request(
              request.step(FunctionCode.DIRECT_OPERATE), ReadResponseInternal::new),
          false);
    }
    OperateRequest.checkResponse(
        masterRequestManager.request(request.step(FunctionCode.SELECT), ReadResponseInternal::new),
        true);
    return OperateRequest.checkResponse(
        masterRequestManager.request(request.step(FunctionCode.OPERATE), ReadResponseInternal::new),
        false);
  }

  public boolean isClosed() {
    synchronized (closeLock) {
      return closed;
    }
  }

  /**
   * Waits for a connection to be established. If there is an established connection this will
   * return immediately.
   *
   * @param duration maximum duration to wait for a connection to be established
   * @throws InterruptedException if the thread is interrupted while waiting
   * @throws IOException if an error occurs
   */
  public void awaitConnection(final Duration duration) throws InterruptedException, IOException {
    masterRequestManager.awaitConnection(duration);
  }

  public static final class TcpBuilder extends AbstractTcpDnp3Builder<TcpBuilder> {

    /**
     * Each builder owns its own provider, so TCP servers are shared only by masters built from the
     * same builder.
     */
    private final SharedResourceProvider<TcpServer> sharedTcpServersProvider = new SharedResourceProvider<>();

    private String outstationHost;
    private int outstationPort;
    private Duration responseFragmentTimeout;
    private EventListener eventListener;

    private TcpBuilder() {
      reset();
    }

    @Override
    public TcpBuilder reset() {
      super.reset();

      // reset() restores these defaults, and the base class defaults are reset first.
      outstationHost = "localhost";
      outstationPort = 20000;
      listeningPort = 20001;
      tcpEndPointType = TcpEndPointType.INITIATING;
      responseFragmentTimeout = Duration.ofSeconds(5);
      eventListener = null;

      return this;
    }

    /**
     * Set the host or IP to connect to. This method will throw a NullPointerException if host is
     * null.
     */
    public TcpBuilder outstationHost(String host) {
      Objects.requireNonNull(host);
      this.outstationHost = host;
      return this;
    }

    public TcpBuilder outstationPort(int port) {
      // Port 0 is rejected, so no ephemeral port can be requested.
      if ((port < 1) || (port > 65535)) {
        throw new IllegalArgumentException("Port is out of range: " + port);
      }
      this.outstationPort = port;
      return this;
    }

      @Override
      public TcpBuilder listeningPort(final int listeningPort) {
          return super.listeningPort(listeningPort);
      }

      @Override
      public TcpBuilder localAddress(final InetAddress localAddress) {
          return super.localAddress(localAddress);
      }

      @Override
      public TcpBuilder endPointType(final TcpEndPointType tcpEndPointType) {
          return super.endPointType(tcpEndPointType);
      }

      @Override
      public TcpBuilder reconnectInterval(final Duration reconnectInterval) {
          return super.reconnectInterval(reconnectInterval);
      }

      @Override
      public TcpBuilder tcpConnectionListener(final TcpConnectionListener tcpConnectionListener) {
          return super.tcpConnectionListener(tcpConnectionListener);
      }

      @Override
      TcpBuilder self() {
          return this;
      }

      @Override
      public TcpBuilder masterDlAddress(final int address) {
          return super.masterDlAddress(address);
      }

      @Override
      public TcpBuilder outstationDlAddress(final int address) {
          return super.outstationDlAddress(address);
      }

      @Override
      public TcpBuilder linkStatusRequestTimeout(final Duration timeout) {
          return super.linkStatusRequestTimeout(timeout);
      }

    @Override
      public TcpBuilder linkStatusResponseTimeout(final Duration timeout) {
        return super.linkStatusResponseTimeout(timeout);
    }

    @Override
    public TcpBuilder maxSendMessageFragmentSize(final int maxSendMessageFragmentSize) {
      return super.maxSendMessageFragmentSize(maxSendMessageFragmentSize);
    }

    @Override
    public TcpBuilder maxReceiveMessageFragmentSize(final int size) {
      return super.maxReceiveMessageFragmentSize(size);
    }

    /**
     * Maximum time to wait for a response to only one fragment of a request to be received. Be aware
     * that this is not the time for the complete request to be answered, but for just one fragment
     * of a request, if the reply is multiple fragments.
     */
    public TcpBuilder responseFragmentTimeout(final Duration responseFragmentTimeout) {
      Objects.requireNonNull(responseFragmentTimeout);

      // Zero is accepted; only negative durations are rejected.
      if (responseFragmentTimeout.isNegative()) {
        throw new IllegalArgumentException("Invalid response fragment timeout duration: " + responseFragmentTimeout);
      }

      this.responseFragmentTimeout = responseFragmentTimeout;

      return this;
    }

    /** Sets the listener that is notified of events reported by the outstation. May be null. */
    public TcpBuilder eventListener(final EventListener eventListener) {
      this.eventListener = eventListener;
      return this;
    }

    /** Builds the master */
    public Master build() throws ListeningEndPointException {
      return new Master(this);
    }

    /**
     * Owns both executors and shuts them down when the shared resource is released. Running tasks
     * are not interrupted.
     */
    static class ExecutorsResource implements AutoCloseable {

      public final ExecutorService executor;
      public final ScheduledExecutorService scheduledExecutor;

      public ExecutorsResource(final long builderInstanceId) {
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("Dnp3Master-" + builderInstanceId));
        // The scheduler's tasks are forwarded to the cached pool, which runs them.
        scheduledExecutor = new TaskForwardingScheduledExecutorService(
            new NamedThreadFactory("Dnp3Master-" + builderInstanceId + "-scheduler"),
            executor);
      }

      @Override
      public void close() {
        executor.shutdown();
        scheduledExecutor.shutdown();
      }
    }
  }

  public interface EventListener {

    /**
     * Gets notified of events.
     *
     * @param events holds events of all types as reported by the outstation.
     */
    void onEvents(final List<DataPoint> events);
  }
}
