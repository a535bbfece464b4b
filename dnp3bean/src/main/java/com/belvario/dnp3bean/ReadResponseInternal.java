package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One read response: built by the outstation from point sub-messages and the events they hold, or
 * decoded by the master from one fragment.
 */
class ReadResponseInternal extends Response {

  /** Decoded side; the outstation side has none of its own. */
  final Set<InternalIndication> internalIndications;
  /** Decoded side; empty on the outstation side. */
  final List<DataPoint> dataPoints;

  private final List<PointMessage.PointSubMessage> subMessages;
  private final List<Event> events;

  /** Outstation side: the events are those of the event sub-messages, in encoding order. */
  ReadResponseInternal(List<PointMessage.PointSubMessage> subMessages, List<Event> events) {
    this.subMessages = subMessages;
    this.events = events;
    this.internalIndications = ImmutableEnumSets.of();
    this.dataPoints = Collections.emptyList();
  }

  /** Master side: decodes IIN and objects; the buffer is positioned after the function code. */
  ReadResponseInternal(ByteBuffer srcBuffer) throws DecodingException {
    this.internalIndications = InternalIndication.decode(srcBuffer);
    this.dataPoints = Collections.unmodifiableList(PointMessage.decode(srcBuffer));
    this.subMessages = Collections.emptyList();
    this.events = Collections.emptyList();
  }

  /** The events encoded as number from to number to (exclusive). */
  List<Event> getEncodedEvents(int from, int to) {
    return events.subList(from, to);
  }

  @Override
  void encode(
      ByteBuffer destBuffer,
      EncodingState encodingState,
      Set<InternalIndication> internalIndications) {
    InternalIndication.encode(destBuffer, union(internalIndications, this.internalIndications));
    SubMessage.encodeSubMessages(destBuffer, encodingState, subMessages);
  }
}
