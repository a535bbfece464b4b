package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;

import java.nio.ByteBuffer;
import java.util.List;

/** One object header of a message, with its objects if it has any. */
abstract class SubMessage {

  /**
   * Encodes this sub-message, or as many of its points as fit (header included), from the encoding
   * state's point index on, and saves the next point index there. Returns true when the
   * sub-message is complete, false when the buffer is full.
   */
  abstract boolean encode(ByteBuffer destBuffer, EncodingState encodingState);

  /**
   * Encodes the sub-messages from the state's sub-message index on until the buffer is full; once
   * the last one is complete the state is completed.
   */
  static void encodeSubMessages(
      ByteBuffer destBuffer,
      EncodingState encodingState,
      List<? extends SubMessage> subMessages) {
    while (encodingState.subMessageIndex() < subMessages.size()) {
      if (!subMessages.get(encodingState.subMessageIndex()).encode(destBuffer, encodingState)) {
        return;
      }
      encodingState.nextSubMessage();
    }
    encodingState.setCompleted();
  }
}
