/*
 * Static helpers that move bytes between ByteBuffers, an InputStream and arrays, and read unsigned
 * values from buffers. Each relative call advances the buffer's position by the bytes it consumed,
 * so callers can chain them while decoding. The readFully overloads write straight into the
 * backing array at position plus arrayOffset, so they need a buffer whose array() is accessible.
 */
package com.belvario.dnp3bean.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferHelper {

    public static byte[] getBytesBetweenMarkAndPos(ByteBuffer buffer) {
        // get num bytes without altering mark
        int currentPos = buffer.position();
        // reset() moves the position back to the mark and throws InvalidMarkException if none is
        // set; the mark itself stays. The following get() moves the position forward again, e.g.
        // mark 4 and position 10 give 6 bytes and end at position 10.
        buffer.reset();
        int numBytesBetweenMarkAndPos = currentPos - buffer.position();

        // return the bytes in the array
        byte[] destArray = new byte[numBytesBetweenMarkAndPos];
        buffer.get(destArray);
        return destArray;
    }

    public static void copyBytes(ByteBuffer srcBuffer, ByteBuffer destBuffer, int numBytes) {
        int oldLimit = srcBuffer.limit();
        // Narrowing the limit makes put() copy exactly numBytes; throws IllegalArgumentException
        // if that passes the buffer's capacity.
        srcBuffer.limit(srcBuffer.position() + numBytes);
        destBuffer.put(srcBuffer);
        // put() already advanced srcBuffer's position by numBytes; only the limit is restored, so
        // the remaining bytes are readable again.
        srcBuffer.limit(oldLimit);
    }

    public static void readFully(InputStream is, ByteBuffer buffer) throws IOException {
        ByteStreamHelper.readFully(
                is,
                buffer.array(),
                buffer.position() + buffer.arrayOffset(),
                buffer.limit() - buffer.position());
        // The stream filled everything from position to limit, so the position moves to the limit.
        buffer.position(buffer.limit());
    }

    public static void readFully(InputStream is, ByteBuffer buffer, int numBytes)
            throws IOException {
        ByteStreamHelper.readFully(
                is, buffer.array(), buffer.position() + buffer.arrayOffset(), numBytes);
        buffer.position(buffer.position() + numBytes);
    }

    public static int getUnsignedByte(ByteBuffer srcBuffer) {
        // The mask undoes sign extension, so byte 0xFF yields 255 rather than -1.
        return srcBuffer.get() & 0x00FF;
    }

    public static int getUnsignedShort(ByteBuffer srcBuffer) {
        return srcBuffer.getShort() & 0xFFFF;
    }

    public static long getUnsignedInt(ByteBuffer srcBuffer) {
        // A long mask is needed because an int cannot hold unsigned values above
        // Integer.MAX_VALUE.
        return srcBuffer.getInt() & 0xFFFFFFFFL;
    }

    public static int getUnsignedByte(ByteBuffer srcBuffer, int pos) {
        // The absolute get leaves the buffer's position unchanged, unlike the relative getters
        // above.
        return srcBuffer.get(pos) & 0x00FF;
    }
}
