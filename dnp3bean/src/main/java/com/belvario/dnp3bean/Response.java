package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

/** A response, after its control field and function code: the IIN bytes, then the objects. */
abstract class Response {

  /**
   * Writes the IIN bytes, the given indications united with the response's own, and then as many
   * objects as fit, going on from the encoding state.
   */
  abstract void encode(
      ByteBuffer destBuffer,
      EncodingState encodingState,
      Set<InternalIndication> internalIndications);

  static Set<InternalIndication> union(Set<InternalIndication> a, Set<InternalIndication> b) {
    Set<InternalIndication> union = EnumSet.noneOf(InternalIndication.class);
    union.addAll(a);
    union.addAll(b);
    return union;
  }
}
