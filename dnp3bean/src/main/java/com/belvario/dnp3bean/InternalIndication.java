package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

/** The internal indication bits of a response in wire order: IIN1.0 to IIN1.7, IIN2.0 to 2.7. */
public enum InternalIndication {
  BROADCAST,
  CLASS_1_EVENTS,
  CLASS_2_EVENTS,
  CLASS_3_EVENTS,
  NEED_TIME,
  LOCAL_CONTROL,
  DEVICE_TROUBLE,
  DEVICE_RESTART,
  NO_FUNC_CODE_SUPPORT,
  OBJECT_UNKNOWN,
  PARAMETER_ERROR,
  EVENT_BUFFER_OVERFLOW,
  ALREADY_EXECUTING,
  CONFIG_CORRUPT,
  RESERVED_2,
  RESERVED_1;

  /** Reads the two IIN bytes, IIN1 first. */
  static Set<InternalIndication> decode(ByteBuffer srcBuffer) {
    int bits = (srcBuffer.get() & 0xFF) | (srcBuffer.get() & 0xFF) << 8;
    Set<InternalIndication> indications = EnumSet.noneOf(InternalIndication.class);
    for (InternalIndication indication : values()) {
      if ((bits & 1 << indication.ordinal()) != 0) {
        indications.add(indication);
      }
    }
    return ImmutableEnumSets.copyOf(indications);
  }

  /** Writes the two IIN bytes, IIN1 first. */
  static void encode(ByteBuffer destBuffer, Set<InternalIndication> internalIndications) {
    int bits = 0;
    for (InternalIndication indication : internalIndications) {
      bits |= 1 << indication.ordinal();
    }
    destBuffer.put((byte) bits);
    destBuffer.put((byte) (bits >> 8));
  }
}
