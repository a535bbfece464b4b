package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.util.Set;

/** A response without objects: only the internal indications. */
class NullResponse extends Response {

  final Set<InternalIndication> internalIndications;

  /** Outstation side: a response that sets the given indication besides the current ones. */
  NullResponse(InternalIndication internalIndication) {
    this.internalIndications = ImmutableEnumSets.of(internalIndication);
  }

  /** Master side: decodes the IIN bytes; the buffer is positioned just after the function code. */
  NullResponse(ByteBuffer srcBuffer) throws DecodingException {
    this.internalIndications = InternalIndication.decode(srcBuffer);
  }

  @Override
  void encode(
      ByteBuffer destBuffer,
      EncodingState encodingState,
      Set<InternalIndication> internalIndications) {
    InternalIndication.encode(destBuffer, union(internalIndications, this.internalIndications));
    encodingState.setCompleted();
  }
}
