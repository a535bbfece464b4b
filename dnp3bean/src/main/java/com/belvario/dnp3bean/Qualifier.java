package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;

/** Object header qualifier codes: how the points of an object header are addressed. */
enum Qualifier {
  START_STOP_8(0x00),
  START_STOP_16(0x01),
  ALL(0x06),
  COUNT_8(0x07),
  COUNT_16(0x08),
  COUNT_INDEX_8(0x17),
  COUNT_INDEX_16(0x28);

  final int code;

  Qualifier(int code) {
    this.code = code;
  }

  /** Bytes of a range, count or index field that can hold the value: 1 up to 255, else 2. */
  static int rangeFieldSizeFor(int value) {
    return value <= 0xFF ? 1 : 2;
  }

  static Qualifier startStop(int stop) {
    return rangeFieldSizeFor(stop) == 1 ? START_STOP_8 : START_STOP_16;
  }

  static Qualifier count(int count) {
    return rangeFieldSizeFor(count) == 1 ? COUNT_8 : COUNT_16;
  }

  static Qualifier countIndex(int maxValue) {
    return rangeFieldSizeFor(maxValue) == 1 ? COUNT_INDEX_8 : COUNT_INDEX_16;
  }

  static Qualifier decode(ByteBuffer srcBuffer) throws DecodingException {
    int code = ByteBufferHelper.getUnsignedByte(srcBuffer);
    for (Qualifier qualifier : values()) {
      if (qualifier.code == code) {
        return qualifier;
      }
    }
    throw new DecodingException("Unsupported qualifier code: " + code);
  }

  void encode(ByteBuffer destBuffer) {
    destBuffer.put((byte) code);
  }

  /** Bytes of each range, count or index field that follows the qualifier code. */
  int fieldSize() {
    switch (this) {
      case ALL:
        return 0;
      case START_STOP_8:
      case COUNT_8:
      case COUNT_INDEX_8:
        return 1;
      default:
        return 2;
    }
  }

  int getField(ByteBuffer srcBuffer) {
    return fieldSize() == 1
        ? ByteBufferHelper.getUnsignedByte(srcBuffer)
        : ByteBufferHelper.getUnsignedShort(srcBuffer);
  }

  void putField(ByteBuffer destBuffer, int value) {
    if (fieldSize() == 1) {
      destBuffer.put((byte) value);
    } else {
      destBuffer.putShort((short) value);
    }
  }
}
