package com.belvario.dnp3bean.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferHelper {

	/**
	 * Copies exactly numBytes from the source's position; the source's limit is narrowed
	 * temporarily so put cannot take more, then restored.
	 */
	public static void copyBytes(ByteBuffer srcBuffer, ByteBuffer destBuffer, int numBytes) {
		int oldLimit = srcBuffer.limit();
		srcBuffer.limit(srcBuffer.position() + numBytes);
		destBuffer.put(srcBuffer);
		srcBuffer.limit(oldLimit);
	}

	/**
	 * Fills the buffer from its position up to its limit and leaves position at limit; the buffer
	 * must be array-backed.
	 */
	public static void readFully(InputStream is, ByteBuffer buffer) throws IOException {
		ByteStreamHelper.readFully(is, buffer.array(),
				buffer.position() + buffer.arrayOffset(),
				buffer.limit() - buffer.position());
		buffer.position(buffer.limit());
	}

	public static void readFully(InputStream is, ByteBuffer buffer, int numBytes) throws IOException {
		ByteStreamHelper.readFully(is, buffer.array(),
				buffer.position() + buffer.arrayOffset(), numBytes);
		buffer.position(buffer.position() + numBytes);
	}

	/**
	 * Masks widen the signed value, e.g. byte -1 becomes 255 and short -1 becomes 65535.
	 */
	public static int getUnsignedByte(ByteBuffer srcBuffer) {
		return 0xff & srcBuffer.get();
	}

	public static int getUnsignedShort(ByteBuffer srcBuffer) {
		return 0xffff & srcBuffer.getShort();
	}

	public static long getUnsignedInt(ByteBuffer srcBuffer) {
		return 0xffffffffL & srcBuffer.getInt();
	}

	public static int getUnsignedByte(ByteBuffer srcBuffer, int pos) {
		return 0xff & srcBuffer.get(pos);
	}

}
