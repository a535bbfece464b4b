/*
 * Checks the encoding of object headers against fixed byte strings, and their decoding back. Sub
 * messages are encoded into a little-endian buffer through an EncodingState, the bytes are
 * compared as hex, and the same bytes are decoded and compared with the original points as text. A
 * write request and a null response are checked the same way. The last test encodes one read
 * response into many small fragments, collects the events each fragment carried, and joins the
 * decoded fragments into one ReadResponse.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvario.dnp3bean.PointMessage.PointIndexesSubMessage;
import com.belvario.dnp3bean.PointMessage.PointIndexlessDpSubMessage;
import com.belvario.dnp3bean.PointMessage.PointRangeSubMessage;
import com.belvario.dnp3bean.PointMessage.PointSubMessage;
import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Object headers and responses against the bytes of the standard, and back. */
class PointMessageTest {

  /**
   * TIME_HEX holds the bytes the tests expect wherever TIME is encoded as an absolute time.
   */
  private static final Instant TIME = Instant.ofEpochMilli(1_700_000_000_123L);
  private static final String TIME_HEX = "7B 68 E5 CF 8B 01";

  /**
   * ByteBuffer is big-endian by default, so the order is set here for every buffer the tests
   * encode into or decode from.
   */
  private static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Hex of the bytes before the position. */
  private static String hex(ByteBuffer buffer) {
    // Reads with absolute get(i), so the position stays where encoding stopped and the buffer can
    // still be flipped and decoded.
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < buffer.position(); i++) {
      hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", buffer.get(i)));
    }
    return hex.toString();
  }

  private static ByteBuffer wrap(String hex) {
    String[] parts = hex.split(" ");
    ByteBuffer buffer = buffer(parts.length);
    for (String part : parts) {
      // parseInt gives 0 to 255 for two hex digits; the cast keeps the low eight bits, so "FF"
      // becomes -1.
      buffer.put((byte) Integer.parseInt(part, 16));
    }
    return buffer.flip();
  }

  private static List<String> text(List<DataPoint> points) {
    return points.stream().map(DataPoint::toString).collect(Collectors.toList());
  }

  private static DataPoint point(StaticGroup group, int index, Dnp3Value value, Flag... flags) {
    return DataPoint.of(group, index, value, flags);
  }

  @Test
  void objectHeadersEncodeAsTheStandardGivesAndDecodeBack() throws Exception {
    List<DataPoint> binaries = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      // True at 0, 2 and 9: bits 0 and 2 of the first packed byte give 05, and index 9 is bit 1 of
      // the second byte, giving 02.
      binaries.add(point(StaticGroup.BINARY_INPUT, i, Binary.valueOf(i == 0 || i == 2 || i == 9)));
    }
    DataPoint binaryEvent =
        DataPoint.of(DpAddress.of(StaticGroup.BINARY_INPUT, 5), Binary.TRUE, TIME);
    DataPoint analogEvent =
        DataPoint.of(DpAddress.of(StaticGroup.ANALOG_INPUT, 400), AnalogInt32.valueOf(1000), TIME);
    // Created with index -1 and sent through a PointIndexlessDpSubMessage; decoded, its text has
    // no index, as the last assertions of this test show.
    DataPoint time = point(StaticGroup.TIME_AND_DATE, -1, AbsoluteTime.valueOf(TIME));
    List<List<DataPoint>> points = List.of(binaries,
        List.of(point(StaticGroup.BINARY_INPUT, 3, Binary.TRUE),
            point(StaticGroup.BINARY_INPUT, 4, Binary.FALSE, Flag.COMM_LOST)),
        List.of(point(StaticGroup.DOUBLE_BIT_INPUT, 0, DoubleBit.DETERMINED_ON),
            point(StaticGroup.DOUBLE_BIT_INPUT, 1, DoubleBit.DETERMINED_OFF),
            point(StaticGroup.DOUBLE_BIT_INPUT, 2, DoubleBit.INDETERMINATE)),
        List.of(point(StaticGroup.DOUBLE_BIT_INPUT, 5, DoubleBit.DETERMINED_ON)),
        List.of(point(StaticGroup.ANALOG_INPUT, 300, AnalogInt32.valueOf(1000))),
        List.of(point(StaticGroup.ANALOG_INPUT, 0, AnalogInt32.valueOf(1000)),
            point(StaticGroup.ANALOG_INPUT, 1, AnalogInt32.valueOf(-2))),
        List.of(point(StaticGroup.ANALOG_INPUT, 7, AnalogFloat.valueOf(23.5f))),
        List.of(binaryEvent),
        List.of(analogEvent),
        List.of(time),
        List.of(point(StaticGroup.ANALOG_OUTPUT, 23,
            AnalogControl.of(AnalogInt16.valueOf((short) 23)))));
    List<PointSubMessage> subMessages = List.of(
        new PointRangeSubMessage(Variation.BINARY_INPUT_PACKED, points.get(0)),
        new PointRangeSubMessage(Variation.BINARY_INPUT_WITH_FLAGS, points.get(1)),
        new PointRangeSubMessage(Variation.DOUBLE_BIT_INPUT_PACKED, points.get(2)),
        new PointRangeSubMessage(Variation.DOUBLE_BIT_INPUT_WITH_FLAGS, points.get(3)),
        new PointRangeSubMessage(Variation.ANALOG_INPUT_INT32_WITH_FLAGS, points.get(4)),
        new PointRangeSubMessage(Variation.ANALOG_INPUT_INT32_NO_FLAGS, points.get(5)),
        new PointRangeSubMessage(Variation.ANALOG_INPUT_FLOAT_WITH_FLAGS, points.get(6)),
        new PointIndexesSubMessage(Variation.BINARY_INPUT_EVENT_WITH_ABS_TIME, points.get(7)),
        new PointIndexesSubMessage(Variation.ANALOG_INPUT_EVENT_INT32_WITH_TIME, points.get(8)),
        new PointIndexlessDpSubMessage(Variation.TIME_AND_DATE_ABSOLUTE, time),
        new PointIndexesSubMessage(Variation.ANALOG_OUTPUT_INT16, points.get(10)));

    ByteBuffer buffer = buffer(512);
    EncodingState state = new EncodingState();
    // All sub messages go into one 512-byte buffer; isCompleted shows that nothing was left over
    // for another fragment.
    SubMessage.encodeSubMessages(buffer, state, subMessages);

    assertTrue(state.isCompleted());
    // The count is 2, for the binary and analog events; the analog output in the last sub message
    // is not counted. Reading the count also resets it.
    assertEquals(2, state.getAndResetEncodedEvents());
    assertEquals(String.join(" ",
        "01 01 00 00 09 05 02", // packed: point 0 in bit 0 of the first byte
        "01 02 00 03 04 81 05", // state in bit 7 of the flags
        "03 01 00 00 02 36",
        "03 02 00 05 05 81", // state in bits 6 and 7
        "1E 01 01 2C 01 2C 01 01 E8 03 00 00", // index 300 needs 16-bit range fields
        "1E 03 00 00 01 E8 03 00 00 FE FF FF FF",
        "1E 05 00 07 07 01 00 00 BC 41",
        "02 02 17 01 05 81", TIME_HEX,
        "20 03 28 01 00 90 01 01 E8 03 00 00", TIME_HEX,
        "32 01 07 01", TIME_HEX,
        "29 02 17 01 17 17 00 00"), hex(buffer)); // value, then control status

    List<DataPoint> expected = new ArrayList<>();
    points.forEach(expected::addAll);
    // Decoding gives the points of all headers in one list, in header order, so it must equal the
    // flattened input.
    List<String> decoded = text(PointMessage.decode(buffer.flip()));
    assertEquals(text(expected), decoded);
    assertEquals("ANALOG_OUTPUT[23]: 23 [status 0]", decoded.get(decoded.size() - 1));

    // A double too big for int32 is sent clamped and marked over range.
    buffer.clear();
    point(StaticGroup.ANALOG_INPUT, 0, AnalogDouble.valueOf(1e10))
        .encode(buffer, Variation.ANALOG_INPUT_INT32_WITH_FLAGS);
    // The four value bytes are Integer.MAX_VALUE in little-endian order, since 1e10 is larger than
    // the int32 maximum of 2147483647.
    assertEquals("21 FF FF FF 7F", hex(buffer));

    // A count of indexless points, and an unknown qualifier.
    assertEquals(List.of("TIME_AND_DATE: " + TIME),
        text(PointMessage.decode(wrap("32 01 07 01 " + TIME_HEX))));
    assertThrows(Exception.class, () -> PointMessage.decode(wrap("01 01 5B 00")));
  }

  @Test
  void writeClearsIinBitAndSetsTimeAndNullResponseCarriesIin() throws Exception {
    ByteBuffer buffer = buffer(64);
    EncodingState state = new EncodingState();
    // Both items go into one fragment, in the order they were added to the builder.
    WriteRequest.newBuilder().clearDeviceRestartIndication().writeTime(TIME).build()
        .encode(buffer, state);
    assertTrue(state.isCompleted());
    // WRITE, then IIN1.7 in group 80 as a one-point range, then the time in group 50.
    assertEquals("02 50 01 00 07 07 00 32 01 07 01 " + TIME_HEX, hex(buffer));

    buffer.clear();
    state = new EncodingState();
    // PARAMETER_ERROR comes from the constructor and the other two from the set passed to encode;
    // decoding the bytes gives all three together.
    new NullResponse(InternalIndication.PARAMETER_ERROR).encode(
        buffer, state, Set.of(InternalIndication.DEVICE_RESTART, InternalIndication.NEED_TIME));
    assertTrue(state.isCompleted());
    assertEquals("90 04", hex(buffer));
    assertEquals(Set.of(InternalIndication.DEVICE_RESTART, InternalIndication.NEED_TIME,
            InternalIndication.PARAMETER_ERROR),
        new NullResponse(buffer.flip()).internalIndications);
  }

  @Test
  void readResponseOverSeveralFragmentsDecodesToTheSamePoints() throws Exception {
    List<Event> events = new ArrayList<>();
    // Twelve events with values 0 to -11 and times one millisecond apart, so each can be told
    // apart after decoding.
    for (int i = 0; i < 12; i++) {
      events.add(new Event(DataPoint.of(DpAddress.of(StaticGroup.ANALOG_INPUT, i),
          AnalogInt32.valueOf(-i), TIME.plusMillis(i)), EventClass.CLASS_2));
    }
    List<DataPoint> binaries = new ArrayList<>();
    List<DataPoint> analogs = new ArrayList<>();
    for (int i = 0; i < 100; i++) {
      binaries.add(point(StaticGroup.BINARY_INPUT, i, Binary.valueOf(i % 3 == 0)));
      // COMM_LOST only on indexes 20 to 29, so the analog points do not all carry the same flags.
      analogs.add(point(StaticGroup.ANALOG_INPUT, i, AnalogInt32.valueOf(i * 1000),
          i >= 20 && i < 30 ? new Flag[] {Flag.COMM_LOST} : new Flag[0]));
    }
    // As the outstation builds a read response: events first, then the static ranges.
    List<PointSubMessage> subMessages = new ArrayList<>();
    subMessages.add(new PointIndexesSubMessage(Variation.ANALOG_INPUT_EVENT_INT32_WITH_TIME,
        events.stream().map(Event::dataPoint).collect(Collectors.toList())));
    // Appends range sub messages for these points in the given flag variation; decoding must still
    // give the binaries and analogs back in index order.
    FlagVariationOptimizer.addOptimizedRangeResponses(
        binaries, Variation.BINARY_INPUT_WITH_FLAGS, subMessages);
    FlagVariationOptimizer.addOptimizedRangeResponses(
        analogs, Variation.ANALOG_INPUT_INT32_WITH_FLAGS, subMessages);
    ReadResponseInternal response = new ReadResponseInternal(subMessages, events);

    List<Response> fragments = new ArrayList<>();
    List<Event> confirmed = new ArrayList<>();
    EncodingState state = new EncodingState();
    // A buffer of only 64 bytes forces the response into more than ten fragments.
    ByteBuffer buffer = buffer(64);
    while (!state.isCompleted()) {
      buffer.clear();
      response.encode(buffer, state, Set.of(InternalIndication.DEVICE_RESTART));
      int numEvents = state.getAndResetEncodedEvents();
      // Each fragment's events are taken from where the previous ones ended: if the first fragment
      // held 3 events and the second 2, the calls ask for 0 to 3 and then 3 to 5.
      confirmed.addAll(response.getEncodedEvents(confirmed.size(), confirmed.size() + numEvents));
      fragments.add(new ReadResponseInternal(buffer.flip()));
    }

    assertTrue(fragments.size() > 10);
    assertEquals(events, confirmed);
    List<DataPoint> expected = new ArrayList<>();
    events.forEach(e -> expected.add(e.dataPoint()));
    expected.addAll(binaries);
    expected.addAll(analogs);
    ReadResponse readResponse = new ReadResponse(fragments);
    assertEquals(text(expected), text(readResponse.dataPoints()));
    // DEVICE_RESTART was passed to the encoding of every fragment and appears once in the joined
    // result.
    assertEquals(Set.of(InternalIndication.DEVICE_RESTART), readResponse.internalIndications());
  }
}
