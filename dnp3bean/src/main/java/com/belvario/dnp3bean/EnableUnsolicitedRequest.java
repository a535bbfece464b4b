/*
 * Builds the master's request that enables unsolicited responses for the chosen event classes. It
 * writes the function code, then one class header for each chosen class, reusing the read
 * request's class sub-messages so the headers encode the same way.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Enables unsolicited responses for the given event classes. */
final class EnableUnsolicitedRequest extends Request {

  private final List<SubMessage> classHeaders;

  EnableUnsolicitedRequest(boolean class1, boolean class2, boolean class3) {
    classHeaders = classHeaders(class1, class2, class3);
  }

  /** One group 60 header (qualifier 0x06) for each given class. */
  static List<SubMessage> classHeaders(boolean class1, boolean class2, boolean class3) {
    // Headers are added in class order 1, 2, 3, so with all three flags false the list is empty.
    final List<SubMessage> headers = new ArrayList<>();
    if (class1) {
      headers.add(new ReadRequest.ReadAllSubRequest(Variation.CLASS_1, -1));
    }
    if (class2) {
      headers.add(new ReadRequest.ReadAllSubRequest(Variation.CLASS_2, -1));
    }
    if (class3) {
      headers.add(new ReadRequest.ReadAllSubRequest(Variation.CLASS_3, -1));
    }
    return headers;
  }

  @Override
  void encode(ByteBuffer destBuffer, EncodingState encodingState) {
    FunctionCode.ENABLE_UNSOLICITED.encode(destBuffer);
    SubMessage.encodeSubMessages(destBuffer, encodingState, classHeaders);
  }
}
