/*
 * Builds and runs a DNP3 outstation over TCP. TcpBuilder collects settings and defaults, and
 * build() passes them to the private constructor. The constructor acquires shared executors, opens
 * a listening endpoint when the endpoint type is listening, and gives an OutstationResponseManager
 * a supplier of data-link associations. The steps run in order: executors, endpoint, response
 * manager, expiration task; if one fails, the steps already done are released before the exception
 * is rethrown. close() runs once and releases the parts in roughly reverse order, ending with the
 * executors the other parts run on.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.network.tcp.ListeningEndPoint;
import com.belvario.dnp3bean.internal.network.tcp.TcpAssociation;
import com.belvario.dnp3bean.internal.network.tcp.TcpServer;
import com.belvario.dnp3bean.internal.util.CloseHelper;
import com.belvario.dnp3bean.internal.util.SharedResource;
import com.belvario.dnp3bean.internal.util.SharedResourceProvider;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

public final class Outstation implements AutoCloseable {

    /**
     * Obtained through the builder's provider, and closed both on constructor failure and at the
     * end of close(), because every other component runs on these executors.
     */
    private final SharedResource<Master.TcpBuilder.ExecutorsResource> sharedExecutors;
    /**
     * Null unless the endpoint type is listening; close() checks for that before closing it.
     */
    private final ListeningEndPoint listeningEndPoint;
    private final OutstationResponseManager outstationResponseManager;
    /**
     * Guards only the closed flag, so concurrent close() calls agree on which one does the release
     * work.
     */
    private final Object closeLock = new Object();
    private final Future<?> demoExpirationFuture;
    private boolean closed = false;

    private Outstation(TcpBuilder tcpBuilder) throws ListeningEndPointException {
        // The factory runs only when the provider must create the executors; it names them with
        // the builder's id.
        sharedExecutors = tcpBuilder.sharedExecutorsProvider.acquire(
                () -> new Master.TcpBuilder.ExecutorsResource(tcpBuilder.id));
        try {
            ExecutorService executor = sharedExecutors.get().executor;
            ScheduledExecutorService scheduledExecutor = sharedExecutors.get().scheduledExecutor;
            if (tcpBuilder.tcpEndPointType.isListening()) {
                listeningEndPoint = ListeningEndPoint.create(
                        tcpBuilder.listeningPort,
                        tcpBuilder.localAddress,
                        tcpBuilder.masterWhitelist,
                        tcpBuilder.sharedTcpServersProvider,
                        executor);
            } else {
                listeningEndPoint = null;
            }
            try {
                // Each call builds a new TcpAssociation and DataLinkAssociation, so the response
                // manager can get a fresh link whenever it asks. All of them share the same
                // listening endpoint, which may be null.
                Supplier<DataLinkAssociation> dataLinkAssociationSupplier = () -> new DataLinkAssociation(
                        false,
                        tcpBuilder.outstationDlAddress,
                        tcpBuilder.masterDlAddress,
                        tcpBuilder.maxSendMessageFragmentSize,
                        tcpBuilder.linkStatusRequestTimeout,
                        tcpBuilder.linkStatusResponseTimeout,
                        new TcpAssociation(
                                tcpBuilder.masterHost,
                                tcpBuilder.masterPort,
                                tcpBuilder.localAddress,
                                tcpBuilder.tcpEndPointType,
                                tcpBuilder.reconnectInterval,
                                listeningEndPoint),
                        scheduledExecutor
                );
                outstationResponseManager = new OutstationResponseManager(
                        tcpBuilder.tcpConnectionListener,
                        executor,
                        scheduledExecutor,
                        dataLinkAssociationSupplier,
                        tcpBuilder.maxSendMessageFragmentSize,
                        tcpBuilder.maxReceiveMessageFragmentSize,
                        tcpBuilder.solicitedResponseConfirmTimeout,
                        tcpBuilder.dataSource,
                        tcpBuilder.eventBuffer);
            } catch (RuntimeException e) {
                // Only the endpoint is released here; the outer catch then closes the executors,
                // so a failing response manager leaves neither acquired.
                CloseHelper.closeNullableSilently(listeningEndPoint);
                throw e;
            }
            // The returned future is kept so close() can cancel the scheduled expiration task.
            demoExpirationFuture = DemoChecker.closeAfterDemoExpiration(this, scheduledExecutor);
        } catch (RuntimeException | ListeningEndPointException e) {
            sharedExecutors.close();
            throw e;
        }
    }

    public static TcpBuilder newTcpBuilder() {
        return new TcpBuilder();
    }

    public boolean isClosed() {
        synchronized (closeLock) {
            return closed;
        }
    }

    @Override
    public void close() {
        // Only the first caller sets the flag and goes on. The release steps run outside the lock,
        // so a second concurrent close() returns at once without waiting for them.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (listeningEndPoint != null) {
            listeningEndPoint.close();
        }
        // Passing false does not interrupt the task if it is already running.
        demoExpirationFuture.cancel(false);
        outstationResponseManager.close();
        // Closed last because the endpoint and response manager above were built on these
        // executors.
        sharedExecutors.close();
    }

    public static final class TcpBuilder extends AbstractTcpDnp3Builder<TcpBuilder> {

        /**
         * Each builder has its own provider, and reset() does not replace it, so TCP servers can
         * be shared only among outstations built from the same builder.
         */
        private final SharedResourceProvider<TcpServer> sharedTcpServersProvider = new SharedResourceProvider<>();
        private List<String> masterWhitelist;
        private String masterHost;
        private int masterPort;
        private DataSource dataSource;
        private EventBuffer eventBuffer;
        private Duration solicitedResponseConfirmTimeout;

        private TcpBuilder() {
            reset();
        }

        @Override
        public TcpBuilder reset() {
            // Base defaults are applied first, and the lines below then override the ones that
            // differ for an outstation.
            super.reset();
            // override defaults
            this.listeningPort = 20000;
            tcpEndPointType = TcpEndPointType.LISTENING;
            masterWhitelist = null;
            masterHost = "localhost";
            masterPort = 20001;
            dataSource = null;
            // A new buffer is made on each reset, so outstations built without a reset in between
            // share this same instance.
            eventBuffer = QueueEventBuffer.newBuilder().allGroupsQueue(10).build();
            solicitedResponseConfirmTimeout = Duration.ofSeconds(5);
            return this;
        }

        @Override
        public TcpBuilder listeningPort(int listeningPort) {
            return super.listeningPort(listeningPort);
        }

        @Override
        public TcpBuilder localAddress(InetAddress localAddress) {
            return super.localAddress(localAddress);
        }

        /**
         * Not null-checked, and null is also the default value.
         */
        public TcpBuilder masterWhitelist(List<String> masterWhitelist) {
            this.masterWhitelist = masterWhitelist;
            return this;
        }

        public TcpBuilder masterHost(String masterHost) {
            Objects.requireNonNull(masterHost);
            this.masterHost = masterHost;
            return this;
        }

        public TcpBuilder masterPort(int masterPort) {
            // Accepts 1 through 65535 inclusive; for example, 0 and 65536 are rejected.
            if (masterPort < 1 || masterPort > 65535) {
                throw new IllegalArgumentException("Master port is out of range: " + masterPort);
            }
            this.masterPort = masterPort;
            return this;
        }

        @Override
        public TcpBuilder endPointType(TcpEndPointType tcpEndPointType) {
            return super.endPointType(tcpEndPointType);
        }

        @Override
        public TcpBuilder reconnectInterval(Duration reconnectInterval) {
            return super.reconnectInterval(reconnectInterval);
        }

        @Override
        public TcpBuilder tcpConnectionListener(TcpConnectionListener tcpConnectionListener) {
            return super.tcpConnectionListener(tcpConnectionListener);
        }

        @Override
        public TcpBuilder masterDlAddress(int masterDlAddress) {
            return super.masterDlAddress(masterDlAddress);
        }

        @Override
        public TcpBuilder outstationDlAddress(int outstationDlAddress) {
            return super.outstationDlAddress(outstationDlAddress);
        }

        @Override
        public TcpBuilder linkStatusRequestTimeout(Duration linkStatusRequestTimeout) {
            return super.linkStatusRequestTimeout(linkStatusRequestTimeout);
        }

        @Override
        public TcpBuilder linkStatusResponseTimeout(Duration linkStatusResponseTimeout) {
            return super.linkStatusResponseTimeout(linkStatusResponseTimeout);
        }

        /**
         * Null is rejected here, but the default after reset() is null, so building without
         * calling this passes a null data source on to the response manager.
         */
        public TcpBuilder dataSource(DataSource dataSource) {
            ObjectsHelper.requireNonNullWithName(dataSource, "dataSource");
            this.dataSource = dataSource;
            return this;
        }

        public TcpBuilder eventBuffer(EventBuffer eventBuffer) {
            ObjectsHelper.requireNonNullWithName(eventBuffer, "eventBuffer");
            this.eventBuffer = eventBuffer;
            return this;
        }

        @Override
        public TcpBuilder maxSendMessageFragmentSize(int maxSendMessageFragmentSize) {
            return super.maxSendMessageFragmentSize(maxSendMessageFragmentSize);
        }

        @Override
        public TcpBuilder maxReceiveMessageFragmentSize(int maxReceiveMessageFragmentSize) {
            return super.maxReceiveMessageFragmentSize(maxReceiveMessageFragmentSize);
        }

        public TcpBuilder solicitedConfirmTimeout(Duration solicitedConfirmTimeout) {
            // A zero timeout passes the check, while null or a negative duration is rejected.
            ObjectsHelper.requireNonNullAndNonNegative(solicitedConfirmTimeout);
            this.solicitedResponseConfirmTimeout = solicitedConfirmTimeout;
            return this;
        }

        /**
         * Each call constructs a new Outstation from the builder's current settings, so one
         * builder can produce several outstations.
         */
        public Outstation build() throws ListeningEndPointException {
            return new Outstation(this);
        }


        @Override
        TcpBuilder self() {
            return this;
        }
    }
}
