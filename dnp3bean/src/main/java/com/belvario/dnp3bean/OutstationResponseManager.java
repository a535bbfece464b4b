/*
 * Serves an outstation's side of request handling: each incoming application fragment is decoded,
 * answered, and the answer is sent in one or more fragments through the data link association
 * manager. CONFIRM fragments advance the current multi-fragment or confirmed response, READ
 * requests are answered from the event buffer first and the data source's static data second, and
 * any other function code gets an empty response with an internal indication. At most one response
 * awaits confirmation at a time, held with its confirm timeout future under a single lock together
 * with the closed flag. Events reported by the data source flow into the event buffer and are
 * released from it only after a matching confirm.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.ApplicationControlField;
import com.belvario.dnp3bean.internal.applicationlayer.DataLinkAssociationManager;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.datalink.DataLinkAssociation;
import com.belvario.dnp3bean.internal.util.CollectionsHelper;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Outstation response manager handles incoming requests and generates, encodes and sends
 * corresponding responses.
 */
final class OutstationResponseManager implements DataSource.EventListener {

  private static final Logger logger =
      Logger.getLogger(OutstationResponseManager.class.getName());
  /**
   * One buffer is allocated per manager and handed to every pending request, sized to the largest
   * fragment this outstation may send; little-endian order matches DNP3 wire encoding.
   */
  private final ByteBuffer sendBuffer;
  private final DataLinkAssociationManager dataLinkAssociationManager;
  private final Duration solicitedResponseConfirmTimeout;
  private final DataSource dataSource;
  private final EventBuffer eventBuffer;
  private final ScheduledExecutorService scheduledExecutor;
  /**
   * Guards pendingRequest, solicitedConfirmTimeoutFuture and closed; network sends and event
   * buffer work are done outside it.
   */
  private final Object lock = new Object();

  /**
   * The one response still waiting for a confirm or further fragments; null when nothing is
   * outstanding.
   */
  @GuardedBy("lock")
  private OutstationPendingRequest pendingRequest;
  @GuardedBy("lock")
  private Future<?> solicitedConfirmTimeoutFuture;
  @GuardedBy("lock")
  private boolean closed = false;

  OutstationResponseManager(
      TcpConnectionListener tcpConnectionListener,
      ExecutorService executor,
      ScheduledExecutorService scheduledExecutor,
      Supplier<DataLinkAssociation> dataLinkAssociationFactory,
      int maxSendMessageFragmentSize,
      int maxReceiveMessageFragmentSize,
      Duration solicitedResponseConfirmTimeout,
      DataSource dataSource,
      EventBuffer eventBuffer) {
    this.sendBuffer = ByteBuffer.allocate(maxSendMessageFragmentSize);
    this.sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
    this.solicitedResponseConfirmTimeout = solicitedResponseConfirmTimeout;
    this.dataSource = ObjectsHelper.requireNonNullWithName(dataSource, "dataSource");
    this.eventBuffer = eventBuffer;
    this.scheduledExecutor = scheduledExecutor;

    // Registered before the association manager exists; that is harmless because newEvents only
    // touches the event buffer.
    this.dataSource.registerListener(this);

    // The manager calls handleIncomingMessageFragment once for each fragment it receives.
    this.dataLinkAssociationManager =
        new DataLinkAssociationManager(
            maxReceiveMessageFragmentSize,
            tcpConnectionListener,
            executor,
            dataLinkAssociationFactory,
            this::handleIncomingMessageFragment);
  }

  /**
   * Every path except CONFIRM ends in exactly one sendResponseFragment call, echoing the request's
   * sequence number; decoding and handling errors become an empty response carrying the matching
   * internal indication instead of propagating.
   */
  private void handleIncomingMessageFragment(ByteBuffer srcBuffer) {

    Response responseMsg;

    final ApplicationControlField reqControlField = new ApplicationControlField(srcBuffer);

    try {

      // A fragment without FIR or FIN raises DecodingException, which is answered below with
      // PARAMETER_ERROR.
      checkRequestOrConfirmControlField(reqControlField);

      final FunctionCode functionCode;
      try {
        // An undecodable function code is reported as NO_FUNC_CODE_SUPPORT rather than
        // PARAMETER_ERROR, so it is rewrapped instead of falling through to the DecodingException
        // handler.
        functionCode = FunctionCode.decode(srcBuffer);
      } catch (DecodingException e) {
        throw new RequestHandlingException(
            e.getMessage(), InternalIndication.NO_FUNC_CODE_SUPPORT);
      }

      if (functionCode == FunctionCode.CONFIRM) {

        // A confirm is never answered; it only advances or completes the pending response.
        processConfirm(reqControlField.seq);
        return;

      } else if (functionCode == FunctionCode.READ) {

        final ReadRequest readRequest = new ReadRequest(srcBuffer);
        responseMsg = handleReadRequest(readRequest);

      } else {

        logger.fine("Received request with unsupported function code: " + functionCode);

        responseMsg = new NullResponse(InternalIndication.NO_FUNC_CODE_SUPPORT);
      }
    } catch (DecodingException e) {
      logger.info("Error decoding request: " + e.getMessage());
      responseMsg = new NullResponse(InternalIndication.PARAMETER_ERROR);
    } catch (BufferUnderflowException e) {
      logger.info(
          "Error decoding request: fragment ended unexpectedly after "
              + srcBuffer.position()
              + " bytes.");
      responseMsg = new NullResponse(InternalIndication.PARAMETER_ERROR);
    } catch (RequestHandlingException e) {
      logger.info("Request cannot be handled: " + e.getMessage());
      responseMsg = new NullResponse(e.internalIndication());
    }

    sendResponseFragment(responseMsg, reqControlField.seq);
  }

  /**
   * Event sub-requests are processed before static ones, so event objects precede static data in
   * the response list.
   */
  private ReadResponseInternal handleReadRequest(ReadRequest readRequest)
      throws RequestHandlingException {

    final List<ReadRequest.ReadSubRequest> readStaticSubRequests = new ArrayList<>();
    final List<ReadRequest.ReadSubRequest> readEventSubRequests = new ArrayList<>();

    for (ReadRequest.ReadSubRequest readSubRequest : readRequest.getSubRequests()) {
      if (readSubRequest.variation.isEvent()) {
        readEventSubRequests.add(readSubRequest);
      } else {
        readStaticSubRequests.add(readSubRequest);
      }
    }

    final List<PointMessage.PointSubMessage> readSubResponses = new ArrayList<>();
    final List<Event> eventsInReadSubResponses = new ArrayList<>();

    handleEventReadSubRequests(
        readSubResponses, eventsInReadSubResponses, readEventSubRequests);

    dataSource.handleStaticReadSubRequests(readSubResponses, readStaticSubRequests);

    return new ReadResponseInternal(readSubResponses, eventsInReadSubResponses);
  }

  private void handleEventReadSubRequests(
      List<PointMessage.PointSubMessage> readSubResponses,
      List<Event> eventsInReadSubResponses,
      List<ReadRequest.ReadSubRequest> readEventSubRequests) {

    // The key passed is the variation alone, so sub-requests are compared only by variation, not
    // by limit or other fields.
    readEventSubRequests =
        CollectionsHelper.filterDuplicateProperties(
            readEventSubRequests, subReq -> subReq.variation);

    // split requests by class variation and static group for retrieval and processing
    final List<ReadRequest.ReadSubRequest> eventClassReadSubRequests = new ArrayList<>();
    final List<ReadRequest.ReadSubRequest> eventGroupReadSubRequests = new ArrayList<>();

    for (ReadRequest.ReadSubRequest readSubRequest : readEventSubRequests) {
      if (readSubRequest.variation.isClassVariation()) {
        eventClassReadSubRequests.add(readSubRequest);
      } else {
        eventGroupReadSubRequests.add(readSubRequest);
      }
    }

    handleEventReadSubRequests(
        readSubResponses,
        eventsInReadSubResponses,
        eventClassReadSubRequests,
        eventGroupReadSubRequests);
  }

  /**
   * Reads the events, writes binary and double-bit events as time-ordered runs, then writes every
   * other group as one block per group; the events added to eventsInReadSubResponses are the ones
   * later removed from the buffer once the response is confirmed.
   */
  private void handleEventReadSubRequests(
      List<PointMessage.PointSubMessage> readSubResponses,
      List<Event> eventsInReadSubResponses,
      List<ReadRequest.ReadSubRequest> eventClassReadSubRequests,
      List<ReadRequest.ReadSubRequest> eventGroupReadSubRequests) {

    final List<Event> events =
        readEventsFromBuffer(eventClassReadSubRequests, eventGroupReadSubRequests);

    final Map<StaticGroup, Variation> specificVariationByStaticGroup =
        getSpecificVariationByStaticGroup(eventGroupReadSubRequests);

    // A HashMap is requested explicitly because addBinaryAndDoubleBitEventResponses removes
    // entries from it, so those groups are skipped by the loop below.
    final Map<StaticGroup, List<Event>> eventsByGroup = events.stream()
        .collect(Collectors.groupingBy(event -> event.dataPoint().address().group(), HashMap::new,
            Collectors.toList()));

    addBinaryAndDoubleBitEventResponses(readSubResponses, eventsInReadSubResponses, eventsByGroup,
        specificVariationByStaticGroup);

    for (Map.Entry<StaticGroup, List<Event>> eventsByGroupEntry : eventsByGroup.entrySet()) {

      // Null when no specific variation was requested for this group, for example when it was only
      // reached through a class read or an any-variation read.
      final Variation variation = specificVariationByStaticGroup.get(eventsByGroupEntry.getKey());

      dataSource.addEventResponses(readSubResponses, eventsByGroupEntry.getKey(),
          eventsByGroupEntry.getValue().stream().map(Event::dataPoint).collect(Collectors.toList()),
          variation);

      eventsInReadSubResponses.addAll(eventsByGroupEntry.getValue());
    }
  }

  /**
   * If two specific variations of the same static group are requested, the later one wins because
   * put overwrites the earlier entry.
   */
  private Map<StaticGroup, Variation> getSpecificVariationByStaticGroup(
      List<ReadRequest.ReadSubRequest> eventGroupReadSubRequests) {
    final Map<StaticGroup, Variation> specificVariationByStaticGroup = new HashMap<>();
    for (ReadRequest.ReadSubRequest eventGroupReadSubRequest : eventGroupReadSubRequests) {
      final Variation variation = eventGroupReadSubRequest.variation;
      if (!variation.isAnyVariation()) {
        specificVariationByStaticGroup.put(variation.staticGroup(), variation);
      }
    }
    return specificVariationByStaticGroup;
  }

  /**
   * Removes the binary and double-bit entries from eventsByGroup so the caller does not emit them
   * a second time.
   */
  private void addBinaryAndDoubleBitEventResponses(
      List<PointMessage.PointSubMessage> readSubResponses,
      List<Event> eventsInReadSubResponses, final Map<StaticGroup, List<Event>> eventsByGroup,
      Map<StaticGroup, Variation> specificVariationByStaticGroup) {

    // handle the binary and double bit point events together sorted by time, so that they can
    // be packed efficiently
    final List<Event> timeSortedBinaryAndDoubleBits = new ArrayList<>();
    if (eventsByGroup.containsKey(StaticGroup.BINARY_INPUT)) {
      timeSortedBinaryAndDoubleBits.addAll(eventsByGroup.remove(StaticGroup.BINARY_INPUT));
    }
    if (eventsByGroup.containsKey(StaticGroup.DOUBLE_BIT_INPUT)) {
      timeSortedBinaryAndDoubleBits.addAll(eventsByGroup.remove(StaticGroup.DOUBLE_BIT_INPUT));
    }
    // The get assumes every binary and double bit event carries a timestamp; an event without one
    // makes the sort fail.
    timeSortedBinaryAndDoubleBits.sort(
        Comparator.comparing(event -> event.dataPoint().timestamp().get()));
    final List<DataPoint> dpEvents =
        timeSortedBinaryAndDoubleBits.stream()
            .map(Event::dataPoint)
            .collect(Collectors.toList());

    // Splits wherever neighbouring points differ in group; for example binary at t1, double-bit at
    // t2 and t3, binary at t4 gives three runs [B], [D, D], [B] and thus three addEventResponses
    // calls in time order.
    final List<List<DataPoint>> dpEventsGroupedByStaticGroup =
        CollectionsHelper.partitionByComparingAdjacentElements(
            dpEvents, (dp1, dp2) -> dp1.address().group() != dp2.address().group());

    for (List<DataPoint> eventGroup : dpEventsGroupedByStaticGroup) {
      // Each run holds at least one point, since it comes from splitting a non-empty sequence.
      final StaticGroup group = eventGroup.get(0).address().group();
      dataSource.addEventResponses(readSubResponses,
          group, eventGroup, specificVariationByStaticGroup.get(group)
      );
    }
    // Added in the same time-sorted order in which they were written.
    eventsInReadSubResponses.addAll(timeSortedBinaryAndDoubleBits);
  }

  /**
   * When all three classes are requested without a limit, the whole buffer is read and any group
   * requests are ignored, since readAll already covers them.
   */
  private List<Event> readEventsFromBuffer(
      List<ReadRequest.ReadSubRequest> eventClassReadSubRequests,
      List<ReadRequest.ReadSubRequest> eventGroupReadSubRequests) {

    final List<Event> events;

    if (isReadAllEventRequest(eventClassReadSubRequests)) {
      events = eventBuffer.readAll();
    } else {
      events = new ArrayList<>();
      for (ReadRequest.ReadSubRequest eventClassReadSubRequest : eventClassReadSubRequests) {
        if (!(eventClassReadSubRequest instanceof ReadRequest.ReadAllSubRequest)) {
          // Unexpected, should only be ReadAllSubRequest here. Therefore, this will not be
          // supported.
          logger.warning(
              "Read event CLASS request not of type ReadAll but of type: "
                  + eventClassReadSubRequest.getClass());
          continue;
        }
        final ReadRequest.ReadAllSubRequest readAllSubRequest =
            (ReadRequest.ReadAllSubRequest) eventClassReadSubRequest;
        events.addAll(
            eventBuffer.readClass(
                readAllSubRequest.variation.eventClass(), readAllSubRequest.limit()));
      }

      for (ReadRequest.ReadSubRequest eventGroupReadSubRequest : eventGroupReadSubRequests) {
        if (!(eventGroupReadSubRequest instanceof ReadRequest.ReadAllSubRequest)) {
          // Unexpected, should only be ReadAllSubRequest here. Therefore, this will not be
          // supported.
          logger.warning(
              "Read event group request not of type ReadAll but of type: "
                  + eventGroupReadSubRequest.getClass());
          continue;
        }
        final ReadRequest.ReadAllSubRequest readAllSubRequest =
            (ReadRequest.ReadAllSubRequest) eventGroupReadSubRequest;
        final List<Event> groupEvents =
            eventBuffer.readGroup(
                readAllSubRequest.variation.staticGroup(), readAllSubRequest.limit());
        // Without any class request there is nothing from class reads to overlap with, so the set
        // is only built when needed; removal relies on Event equality and hashing.
        if (eventClassReadSubRequests.size() > 0) {
          // we need to remove potential duplicates (events that are both in a group and a class
          // request).
          final Set<Event> groupEventSet = new HashSet<>(groupEvents);
          // Removes matches from everything gathered so far, including earlier group reads, before
          // appending this group's events.
          events.removeIf(groupEventSet::contains);
        }
        events.addAll(groupEvents);
      }

    }
    return events;
  }

  /**
   * True only when unlimited reads of CLASS_1, CLASS_2 and CLASS_3 are all present; for example
   * classes 1, 2 and 3 with class 2 limited to 5 gives false, and an empty list also gives false.
   */
  private boolean isReadAllEventRequest(List<ReadRequest.ReadSubRequest> eventReadSubRequests) {
    boolean class_1 = false;
    boolean class_2 = false;
    boolean class_3 = false;
    for (ReadRequest.ReadSubRequest readSubRequest : eventReadSubRequests) {
      if (!(readSubRequest instanceof ReadRequest.ReadAllSubRequest)) {
        continue;
      }
      final ReadRequest.ReadAllSubRequest readAllSubRequest =
          (ReadRequest.ReadAllSubRequest) readSubRequest;
      // A negative limit means no limit was given.
      if (readAllSubRequest.limit() >= 0) {
        // a limit was specified.
        continue;
      }
      if (readAllSubRequest.variation == Variation.CLASS_1) {
        class_1 = true;
      }
      if (readAllSubRequest.variation == Variation.CLASS_2) {
        class_2 = true;
      }
      if (readAllSubRequest.variation == Variation.CLASS_3) {
        class_3 = true;
      }
    }
    return class_1 && class_2 && class_3;
  }

  /**
   * A new request always supersedes the outstanding one: its timeout is cancelled without
   * interrupting a running timeout task, and the old response is dropped without releasing its
   * events.
   */
  private void sendResponseFragment(Response responseMsg, int requestSeqNum) {
    synchronized (lock) {
      if (closed) {
        return;
      }
      if (pendingRequest != null) {
        logger.info("Received new request while waiting for confirm. Dismissing old request.");
        pendingRequest = null;
        // no timeout is scheduled when the confirm timeout is zero
        if (solicitedConfirmTimeoutFuture != null) {
          solicitedConfirmTimeoutFuture.cancel(false);
        }
        solicitedConfirmTimeoutFuture = null;
      }
    }

    // Built and sent outside the lock so a slow send does not block confirms, timeouts or close.
    final OutstationPendingRequest localPendingRequest =
        new OutstationPendingRequest(
            responseMsg,
            requestSeqNum,
            sendBuffer,
            dataLinkAssociationManager,
            this::getCurrentInternalIndications,
            eventBuffer);

    try {
      localPendingRequest.sendFragment(true);
    } catch (IOException e) {
      logger.warning("Error sending first response fragment: " + e.getMessage());
      // The request is not stored after a failed first send, so no confirm for it will be
      // accepted.
      return;
    }

    // Not done means more fragments remain or a confirm is expected; close may have happened
    // during the send, in which case the request is discarded.
    if (!localPendingRequest.isDone()) {
      synchronized (lock) {
        if (!closed) {
          pendingRequest = localPendingRequest;
          solicitedConfirmTimeoutFuture = scheduleSolicitedConfirmTimeout();
        }
      }
    }
  }

  /**
   * Called with the lock held; a zero timeout yields null, so the pending response waits until a
   * confirm or a newer request arrives.
   */
  private Future<?> scheduleSolicitedConfirmTimeout() {
    if (solicitedResponseConfirmTimeout.equals(Duration.ZERO)) {
      return null;
    } else {
      return scheduledExecutor.schedule(
          this::waitingForSolicitedConfirmTimedOut,
          solicitedResponseConfirmTimeout.toNanos(),
          TimeUnit.NANOSECONDS);
    }
  }

  /**
   * Only a confirm whose sequence number equals the pending request's current one is accepted; the
   * state is checked under the lock, while event release and the next send happen outside it.
   */
  private void processConfirm(int conSeqNum) {

    OutstationPendingRequest localPendingRequest;
    synchronized (lock) {
      if (closed) {
        return;
      }
      if (pendingRequest == null) {
        logger.info("Received confirm message but none was expected.");
        return;
      }

      if (conSeqNum != pendingRequest.currentSeqNum()) {
        logger.warning(
            "Discarding received confirmation message with unexpected sequence "
                + "number. expected: "
                + pendingRequest.currentSeqNum()
                + ", received: "
                + conSeqNum);
        return;
      }

      // no timeout is scheduled when the confirm timeout is zero
      if (solicitedConfirmTimeoutFuture != null) {
        solicitedConfirmTimeoutFuture.cancel(false);
      }
      solicitedConfirmTimeoutFuture = null;
      localPendingRequest = pendingRequest;
    }

    // release the confirmed events from the buffer
    localPendingRequest.removeConfirmedEvents();

    // Set before the send so that a response already finished by this confirm is cleared below
    // without sending anything.
    boolean requestDone = localPendingRequest.isDone();

    if (!localPendingRequest.isDone()) {
      try {
        localPendingRequest.sendFragment(false);
        requestDone = localPendingRequest.isDone();
      } catch (IOException e) {
        logger.warning("Error sending next response fragment: " + e.getMessage());
        // A failed send ends the response so it is cleared rather than left waiting.
        requestDone = true;
      }
    }

    synchronized (lock) {
      if (closed) {
        return;
      }

      // While unlocked, a newer request or the timeout may have replaced or cleared
      // pendingRequest; only the response this confirm belonged to is updated.
      if (localPendingRequest == pendingRequest) {
        if (requestDone) {
          pendingRequest = null;

        } else {
          // The old future was cancelled and nulled above, so a fresh timeout is started for the
          // next fragment's confirm.
          solicitedConfirmTimeoutFuture = scheduleSolicitedConfirmTimeout();
        }
      }
    }
  }

  /**
   * Runs on the scheduled executor; removeConfirmedEvents is not called here, so an unconfirmed
   * response leaves its events in the buffer.
   */
  private void waitingForSolicitedConfirmTimedOut() {
    synchronized (lock) {
      if (closed) {
        return;
      }
      if (pendingRequest != null) {
        logger.info("Solicited response confirmation timeout.");
        pendingRequest = null;
      }
    }
  }

  private void checkRequestOrConfirmControlField(ApplicationControlField reqControlField)
      throws DecodingException {
    if (!reqControlField.fir) {
      throw new DecodingException("Application control field: FIR bit is not set.");
    }
    if (!reqControlField.fin) {
      throw new DecodingException("Application control field: FIN bit is not set.");
    }
  }

  /**
   * Each response carries DEVICE_RESTART as its only internal indication, obtained through this
   * supplier.
   */
  private Set<InternalIndication> getCurrentInternalIndications() {
    return Collections.singleton(InternalIndication.DEVICE_RESTART);
  }

  /**
   * Repeated calls are ignored; the association manager is closed outside the lock and only on the
   * first call, after which sends, confirms and timeouts return early.
   */
  void close() {
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
    }
    dataLinkAssociationManager.close();
  }

  /**
   * Invoked by the data source through the listener registered in the constructor; new events are
   * only buffered and go out when a read requests them.
   */
  @Override
  public void newEvents(List<Event> events) {
    eventBuffer.add(events);
  }
}
