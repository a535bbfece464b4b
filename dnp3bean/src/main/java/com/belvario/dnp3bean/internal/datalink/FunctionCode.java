package com.belvario.dnp3bean.internal.datalink;

import com.belvario.dnp3bean.internal.util.DecodingException;

/**
 * Link layer function codes, the low 4 bits of the control byte. Primary frames (PRM bit set) and
 * secondary frames use separate code spaces.
 */
public enum FunctionCode {
  // primary
  RESET_LINK_STATES(true, 0),
  TEST_LINK_STATES(true, 2),
  CONFIRMED_USER_DATA(true, 3),
  UNCONFIRMED_USER_DATA(true, 4),
  REQUEST_LINK_STATUS(true, 9),
  // secondary
  ACK(false, 0),
  NACK(false, 1),
  LINK_STATUS(false, 11),
  NOT_SUPPORTED(false, 15);

  final boolean primary;
  final int code;

  FunctionCode(boolean primary, int code) {
    this.primary = primary;
    this.code = code;
  }

  static FunctionCode decode(boolean primary, int code) throws DecodingException {
    for (FunctionCode functionCode : values()) {
      if (functionCode.primary == primary && functionCode.code == code) {
        return functionCode;
      }
    }
    throw new DecodingException(
        "Unknown " + (primary ? "primary" : "secondary") + " link function code: " + code);
  }
}
