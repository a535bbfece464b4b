/*
 * Builds a request that turns off unsolicited responses for the chosen event classes. The
 * constructor builds the class headers once, with the same helper the enable request uses, and
 * encode writes the function code followed by those headers.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;

import java.nio.ByteBuffer;
import java.util.List;

/** Disables unsolicited responses for the given event classes. */
final class DisableUnsolicitedRequest extends Request {

  private final List<SubMessage> classHeaders;

  DisableUnsolicitedRequest(boolean class1, boolean class2, boolean class3) {
    // Built once here and reused by each call to encode.
    classHeaders = EnableUnsolicitedRequest.classHeaders(class1, class2, class3);
  }

  @Override
  void encode(ByteBuffer destBuffer, EncodingState encodingState) {
    FunctionCode.DISABLE_UNSOLICITED.encode(destBuffer);
    SubMessage.encodeSubMessages(destBuffer, encodingState, classHeaders);
  }
}
