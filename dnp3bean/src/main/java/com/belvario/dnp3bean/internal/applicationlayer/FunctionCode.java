/*
 * Maps application layer function codes to and from the single byte that carries them. A 256-entry
 * table, filled once from the constants when the class loads, is indexed by the unsigned byte, so
 * decoding is one array lookup. Codes with no constant leave null slots, and decode turns a null
 * slot into a DecodingException.
 */
package com.belvario.dnp3bean.internal.applicationlayer;

import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;

/** Application layer function codes, the byte after the application control field. */
public enum FunctionCode {
  CONFIRM(0),
  READ(1),
  WRITE(2),
  SELECT(3),
  OPERATE(4),
  DIRECT_OPERATE(5),
  DIRECT_OPERATE_NR(6),
  IMMED_FREEZE(7),
  IMMED_FREEZE_NR(8),
  FREEZE_CLEAR(9),
  FREEZE_CLEAR_NR(10),
  FREEZE_AT_TIME(11),
  FREEZE_AT_TIME_NR(12),
  COLD_RESTART(13),
  WARM_RESTART(14),
  INITIALIZE_DATA(15),
  INITIALIZE_APPL(16),
  START_APPL(17),
  STOP_APPL(18),
  SAVE_CONFIG(19),
  ENABLE_UNSOLICITED(20),
  DISABLE_UNSOLICITED(21),
  ASSIGN_CLASS(22),
  DELAY_MEASURE(23),
  RECORD_CURRENT_TIME(24),
  OPEN_FILE(25),
  CLOSE_FILE(26),
  DELETE_FILE(27),
  GET_FILE_INFO(28),
  AUTHENTICATE_FILE(29),
  ABORT_FILE(30),
  ACTIVATE_CONFIG(31),
  AUTHENTICATE_REQ(32),
  AUTH_REQ_NO_ACK(33),
  RESPONSE(129),
  UNSOLICITED_RESPONSE(130),
  AUTHENTICATE_RESP(131);

  /**
   * Sized 256 so every value of an unsigned byte (0 to 255) is a valid index; slots with no
   * constant, such as 34 to 128, stay null.
   */
  private static final FunctionCode[] BY_CODE = new FunctionCode[256];

  static {
    for (FunctionCode functionCode : values()) {
      BY_CODE[functionCode.code] = functionCode;
    }
  }

  private final int code;

  FunctionCode(int code) {
    this.code = code;
  }

  public static FunctionCode decode(ByteBuffer srcBuffer) throws DecodingException {
    // Masking keeps the index in 0..255: byte 0x81 becomes 129 (RESPONSE) rather than -127. The
    // position moves on by one even when the code is unknown.
    int code = srcBuffer.get() & 0xFF;
    FunctionCode functionCode = BY_CODE[code];
    if (functionCode == null) {
      throw new DecodingException("Unknown function code: " + code);
    }
    return functionCode;
  }

  public void encode(ByteBuffer destBuffer) {
    // The cast keeps the low 8 bits, so 129 is written as 0x81.
    destBuffer.put((byte) code);
  }
}
