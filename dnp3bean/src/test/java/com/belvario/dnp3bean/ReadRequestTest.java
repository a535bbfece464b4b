/*
 * Round-trips ReadRequest through its encoder and its byte-buffer decoder for each qualifier form.
 * It also checks the builder's integrity-poll and indexless shortcuts, and checks that bad ranges,
 * indexes and limits are rejected when decoding or building.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvario.dnp3bean.ReadRequest.ReadAllSubRequest;
import com.belvario.dnp3bean.ReadRequest.ReadIndexesSubRequest;
import com.belvario.dnp3bean.ReadRequest.ReadRangeSubRequest;
import com.belvario.dnp3bean.ReadRequest.ReadSubRequest;
import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ReadRequestTest {

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  /**
   * Encodes into a large little-endian buffer, requires the encoding to finish in one call, and
   * returns only the bytes written.
   */
  private static byte[] encode(ReadRequest request) {
    ByteBuffer buffer = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
    EncodingState encodingState = new EncodingState();
    request.encode(buffer, encodingState);
    assertTrue(encodingState.isCompleted());
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  private static List<String> decode(byte[] bytes) throws DecodingException {
    // Skips the leading 0x01 byte, the READ function code that encode also writes first, then
    // decodes the object headers and turns each sub-request into a short text.
    ByteBuffer buffer = ByteBuffer.wrap(bytes, 1, bytes.length - 1).order(ByteOrder.LITTLE_ENDIAN);
    return new ReadRequest(buffer).getSubRequests().stream()
        .map(ReadRequestTest::describe)
        .collect(Collectors.toList());
  }

  private static String describe(ReadSubRequest subRequest) {
    if (subRequest instanceof ReadAllSubRequest) {
      ReadAllSubRequest all = (ReadAllSubRequest) subRequest;
      // A read-all with qualifier 0x06 has no limit and prints as "CLASS_1 all ", with the
      // trailing space.
      return subRequest.variation + " all " + (all.isReadAllWoLimit0x06() ? "" : all.limit());
    }
    if (subRequest instanceof ReadRangeSubRequest) {
      ReadRangeSubRequest range = (ReadRangeSubRequest) subRequest;
      return subRequest.variation + " " + range.start() + "-" + range.stop();
    }
    return subRequest.variation + " "
        + Arrays.toString(((ReadIndexesSubRequest) subRequest).indexes());
  }

  @Test
  void everyQualifierFormEncodesAndDecodes() throws DecodingException {
    // Each header is group, variation and qualifier, then a range or count, and the expected bytes
    // show the narrowest width chosen. Count 5 takes one byte (0x07) and count 300 takes 0x2C 0x01
    // (0x08). Range 3-7 is bytes (0x00), while 256-300 needs 16-bit 0x0100 to 0x012C (0x01).
    // Indexes 4 and 9 use an 8-bit count and index (0x17), and index 1000 is 0xE8 0x03 with a
    // 16-bit count (0x28).
    byte[] wire = bytes(0x01,
        60, 2, 0x06,
        1, 0, 0x07, 5,
        30, 0, 0x08, 0x2C, 0x01,
        30, 1, 0x00, 3, 7,
        1, 2, 0x01, 0x00, 0x01, 0x2C, 0x01,
        2, 0, 0x17, 2, 4, 9,
        30, 5, 0x28, 1, 0, 0xE8, 0x03);
    ReadRequest request = ReadRequest.newBuilder()
        .readAll(Variation.CLASS_1)
        .readAllWithLimit(Variation.BINARY_INPUT_ANY, 5)
        .readAllWithLimit(Variation.ANALOG_INPUT_ANY, 300)
        .readRange(Variation.ANALOG_INPUT_INT32_WITH_FLAGS, 3, 7)
        .readRange(Variation.BINARY_INPUT_WITH_FLAGS, 256, 300)
        .readIndexes(Variation.BINARY_INPUT_EVENT_ANY, new int[] {4, 9})
        .readIndexes(Variation.ANALOG_INPUT_FLOAT_WITH_FLAGS, new int[] {1000})
        .build();
    assertArrayEquals(wire, encode(request));

    assertEquals(List.of("CLASS_1 all ", "BINARY_INPUT_ANY all 5", "ANALOG_INPUT_ANY all 300",
        "ANALOG_INPUT_INT32_WITH_FLAGS 3-7", "BINARY_INPUT_WITH_FLAGS 256-300",
        "BINARY_INPUT_EVENT_ANY [4, 9]", "ANALOG_INPUT_FLOAT_WITH_FLAGS [1000]"), decode(wire));

    // An integrity poll reads classes 1, 2 and 3 (group 60 variations 2 to 4) before class 0
    // (variation 1).
    assertArrayEquals(bytes(0x01, 60, 2, 0x06, 60, 3, 0x06, 60, 4, 0x06, 60, 1, 0x06),
        encode(ReadRequest.newBuilder().integrityPoll().build()));
    // An indexless read is a count of 1.
    assertArrayEquals(bytes(0x01, 50, 1, 0x07, 1),
        encode(ReadRequest.newBuilder().readIndexless(Variation.TIME_AND_DATE_ABSOLUTE).build()));
  }

  @Test
  void badRangesAndIndexesAreRejected() {
    // Decoding a range whose start 7 is above its stop 3 fails with DecodingException. The builder
    // rejects the same range, index 70000 (beyond 16 bits) and a limit of -2 with
    // IllegalArgumentException.
    assertThrows(DecodingException.class, () -> decode(bytes(0x01, 1, 2, 0x00, 7, 3)));
    assertThrows(IllegalArgumentException.class,
        () -> ReadRequest.newBuilder().readRange(Variation.BINARY_INPUT_ANY, 7, 3).build());
    assertThrows(IllegalArgumentException.class,
        () -> ReadRequest.newBuilder().readIndexes(Variation.BINARY_INPUT_ANY, new int[] {70000})
            .build());
    assertThrows(IllegalArgumentException.class,
        () -> ReadRequest.newBuilder().readAllWithLimit(Variation.BINARY_INPUT_ANY, -2).build());
  }
}
