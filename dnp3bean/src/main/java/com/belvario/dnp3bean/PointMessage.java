package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Object headers with data points: the sub-messages that encode them over fragments, and the
 * decoding of all object headers of a received fragment.
 */
final class PointMessage {

  private PointMessage() {}

  /** Decodes every object header with its points up to the buffer's limit. */
  static List<DataPoint> decode(ByteBuffer srcBuffer) throws DecodingException {
    List<DataPoint> dataPoints = new ArrayList<>();
    while (srcBuffer.hasRemaining()) {
      Variation variation = Variation.decode(srcBuffer);
      if (!variation.isDataPoint()) {
        throw new DecodingException("Variation without data points in response: " + variation);
      }
      Qualifier qualifier = Qualifier.decode(srcBuffer);
      switch (qualifier) {
        case START_STOP_8:
        case START_STOP_16:
          {
            int start = qualifier.getField(srcBuffer);
            int stop = qualifier.getField(srcBuffer);
            if (stop < start) {
              throw new DecodingException("Range stop " + stop + " is below start " + start);
            }
            decodePoints(srcBuffer, variation, start, stop - start + 1, dataPoints);
            break;
          }
        case COUNT_8:
        case COUNT_16:
          {
            int count = qualifier.getField(srcBuffer);
            // Points counted without index start at index 0; indexless groups have index -1.
            decodePoints(
                srcBuffer, variation, variation.isIndexless() ? -1 : 0, count, dataPoints);
            break;
          }
        case COUNT_INDEX_8:
        case COUNT_INDEX_16:
          {
            int count = qualifier.getField(srcBuffer);
            for (int i = 0; i < count; i++) {
              int index = qualifier.getField(srcBuffer);
              if (variation.packed()) {
                // An index-prefixed packed point fills the low bits of a byte of its own.
                dataPoints.add(
                    packedPoint(variation, index, ByteBufferHelper.getUnsignedByte(srcBuffer)));
              } else {
                dataPoints.add(DataPoint.decode(srcBuffer, variation, index));
              }
            }
            break;
          }
        default:
          throw new DecodingException("Unsupported qualifier in response: " + qualifier);
      }
    }
    return dataPoints;
  }

  /** Points at consecutive indexes from firstIndex on, or all at index -1 when it is -1. */
  private static void decodePoints(
      ByteBuffer srcBuffer,
      Variation variation,
      int firstIndex,
      int count,
      List<DataPoint> dataPoints)
      throws DecodingException {
    int bits = variation.codeSizeInBits();
    if (variation.packed()) {
      byte[] bytes = new byte[(count * bits + Byte.SIZE - 1) / Byte.SIZE];
      srcBuffer.get(bytes);
      for (int i = 0; i < count; i++) {
        int bitPos = i * bits;
        int code = bytes[bitPos / Byte.SIZE] >> (bitPos % Byte.SIZE);
        dataPoints.add(packedPoint(variation, indexOf(firstIndex, i), code));
      }
    } else {
      for (int i = 0; i < count; i++) {
        dataPoints.add(DataPoint.decode(srcBuffer, variation, indexOf(firstIndex, i)));
      }
    }
  }

  private static int indexOf(int firstIndex, int i) {
    return firstIndex < 0 ? -1 : firstIndex + i;
  }

  /** The point of a packed variation whose value code is in the lowest bits of code. */
  private static DataPoint packedPoint(Variation variation, int index, int code) {
    Dnp3Value value =
        variation.dpType() == DpType.BINARY
            ? Binary.valueOf((code & 1) != 0)
            : DoubleBit.fromCode(code);
    return DataPoint.of(DpAddress.of(variation.staticGroup(), index), value);
  }

  /** The value code of a point of a packed variation: 1 bit of a binary, 2 of a double-bit. */
  private static int packedCode(DataPoint dataPoint) {
    Dnp3Value value = dataPoint.value();
    return value instanceof Binary
        ? (((Binary) value).value() ? 1 : 0)
        : ((DoubleBit) value).code();
  }

  /** An object header with data points of one variation. */
  abstract static class PointSubMessage extends SubMessage {
    final Variation variation;

    PointSubMessage(Variation variation) {
      this.variation = variation;
    }

    /** Counts encoded points of an event variation, so they are removed once confirmed. */
    void countEvents(EncodingState encodingState, int numPoints) {
      if (variation.isEvent()) {
        encodingState.addEncodedEvents(numPoints);
      }
    }
  }

  /** Points of consecutive indexes, as a start-stop range (qualifier 0x00 or 0x01). */
  static final class PointRangeSubMessage extends PointSubMessage {
    private final List<DataPoint> points;

    PointRangeSubMessage(Variation variation, List<DataPoint> points) {
      super(variation);
      this.points = points;
    }

    @Override
    boolean encode(ByteBuffer destBuffer, EncodingState encodingState) {
      int first = encodingState.pointIndex();
      int start = points.get(first).address().index();
      // The field size is chosen for the whole rest of the range, so it also holds a shorter stop.
      Qualifier qualifier = Qualifier.startStop(start + points.size() - first - 1);
      int num =
          DataPoint.calcNumToEncode(
              3 + 2 * qualifier.fieldSize(),
              variation.codeSizeInBits(),
              points.size() - first,
              destBuffer.remaining());
      if (num == 0) {
        return false;
      }
      variation.encode(destBuffer);
      qualifier.encode(destBuffer);
      qualifier.putField(destBuffer, start);
      qualifier.putField(destBuffer, start + num - 1);
      List<DataPoint> toEncode = points.subList(first, first + num);
      if (variation.packed()) {
        encodePacked(destBuffer, toEncode);
      } else {
        for (DataPoint dataPoint : toEncode) {
          dataPoint.encode(destBuffer, variation);
        }
      }
      countEvents(encodingState, num);
      encodingState.setPointIndex(first + num);
      return first + num == points.size();
    }

    /** First point in the lowest bits of the first byte. */
    private void encodePacked(ByteBuffer destBuffer, List<DataPoint> toEncode) {
      int bits = variation.codeSizeInBits();
      byte[] bytes = new byte[(toEncode.size() * bits + Byte.SIZE - 1) / Byte.SIZE];
      for (int i = 0; i < toEncode.size(); i++) {
        int bitPos = i * bits;
        bytes[bitPos / Byte.SIZE] |= packedCode(toEncode.get(i)) << (bitPos % Byte.SIZE);
      }
      destBuffer.put(bytes);
    }
  }

  /** Points each prefixed by its index (qualifier 0x17 or 0x28), e.g. events. */
  static final class PointIndexesSubMessage extends PointSubMessage {
    private final List<DataPoint> points;

    PointIndexesSubMessage(Variation variation, List<DataPoint> points) {
      super(variation);
      this.points = points;
    }

    @Override
    boolean encode(ByteBuffer destBuffer, EncodingState encodingState) {
      int first = encodingState.pointIndex();
      List<DataPoint> rest = points.subList(first, points.size());
      int maxValue = rest.size();
      for (DataPoint dataPoint : rest) {
        maxValue = Math.max(maxValue, dataPoint.address().index());
      }
      Qualifier qualifier = Qualifier.countIndex(maxValue);
      int fieldSize = qualifier.fieldSize();
      // A packed point takes a byte of its own here.
      int pointBits = variation.packed() ? Byte.SIZE : variation.codeSizeInBits();
      int num =
          DataPoint.calcNumToEncode(
              3 + fieldSize,
              pointBits + Byte.SIZE * fieldSize,
              rest.size(),
              destBuffer.remaining());
      if (num == 0) {
        return false;
      }
      variation.encode(destBuffer);
      qualifier.encode(destBuffer);
      qualifier.putField(destBuffer, num);
      for (DataPoint dataPoint : rest.subList(0, num)) {
        qualifier.putField(destBuffer, dataPoint.address().index());
        if (variation.packed()) {
          destBuffer.put((byte) packedCode(dataPoint));
        } else {
          dataPoint.encode(destBuffer, variation);
        }
      }
      countEvents(encodingState, num);
      encodingState.setPointIndex(first + num);
      return first + num == points.size();
    }
  }

  /** The single point of a group without indexes (qualifier 0x07, count 1), e.g. a time. */
  static final class PointIndexlessDpSubMessage extends PointSubMessage {
    private final DataPoint point;

    PointIndexlessDpSubMessage(Variation variation, DataPoint point) {
      super(variation);
      this.point = point;
    }

    @Override
    boolean encode(ByteBuffer destBuffer, EncodingState encodingState) {
      if (DataPoint.calcNumToEncode(4, variation.codeSizeInBits(), 1, destBuffer.remaining())
          == 0) {
        return false;
      }
      variation.encode(destBuffer);
      Qualifier.COUNT_8.encode(destBuffer);
      destBuffer.put((byte) 1);
      point.encode(destBuffer, variation);
      countEvents(encodingState, 1);
      return true;
    }
  }
}
