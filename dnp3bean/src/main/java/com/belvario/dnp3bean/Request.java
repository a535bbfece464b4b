/*
 * Requests write themselves into a byte buffer, given the application-layer encoding state.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;

import java.nio.ByteBuffer;

abstract class Request {

  abstract void encode(ByteBuffer destBuffer, EncodingState encodingState);
}
