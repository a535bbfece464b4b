/*
 * Checks Crc16 against the standard "123456789" check string, whose DNP3 CRC 0xEA82 must be
 * appended low byte first, and checks that checkCrc accepts it and rejects a corrupted byte.
 */
package com.belvario.dnp3bean.internal.datalink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class Crc16Test {

  @Test
  void checkValueIsAppendedLowByteFirstAndCorruptionIsDetected() throws Exception {
    ByteBuffer buffer = ByteBuffer.allocate(11);
    buffer.put("123456789".getBytes(StandardCharsets.US_ASCII));
    Crc16.computeAndAppend(buffer, 9);
    assertEquals((byte) 0x82, buffer.get(9));
    assertEquals((byte) 0xEA, buffer.get(10));

    // checkCrc reads the two CRC bytes at the buffer position and leaves the position after them,
    // at 11.
    buffer.position(9);
    Crc16.checkCrc(buffer, 9);
    assertEquals(11, buffer.position());

    buffer.put(4, (byte) '0');
    buffer.position(9);
    assertThrows(DecodingException.class, () -> Crc16.checkCrc(buffer, 9));
  }
}
