package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.Dnp3ArgumentChecker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The master sends a {@code ReadRequest} to read static data and events of an outstation; the
 * outstation decodes it into its sub-requests, one per object header.
 */
public final class ReadRequest extends Request {

  private final List<ReadSubRequest> subRequests;

  private ReadRequest(Builder builder) {
    this.subRequests = new ArrayList<>(builder.subRequests);
  }

  /** Decodes the object headers that follow the function code, up to the buffer's limit. */
  ReadRequest(ByteBuffer srcBuffer) throws DecodingException {
    this.subRequests = new ArrayList<>();
    while (srcBuffer.hasRemaining()) {
      subRequests.add(decodeSubRequest(srcBuffer));
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  private static ReadSubRequest decodeSubRequest(ByteBuffer srcBuffer) throws DecodingException {
    Variation variation = Variation.decode(srcBuffer);
    Qualifier qualifier = Qualifier.decode(srcBuffer);
    switch (qualifier) {
      case ALL:
        return new ReadAllSubRequest(variation, -1);
      case COUNT_8:
      case COUNT_16:
        return new ReadAllSubRequest(variation, qualifier.getField(srcBuffer));
      case START_STOP_8:
      case START_STOP_16:
        int start = qualifier.getField(srcBuffer);
        int stop = qualifier.getField(srcBuffer);
        if (start > stop) {
          throw new DecodingException("Start index > stop index. start: " + start + ", stop: " + stop);
        }
        return new ReadRangeSubRequest(variation, start, stop);
      default:
        int[] indexes = new int[qualifier.getField(srcBuffer)];
        for (int i = 0; i < indexes.length; i++) {
          indexes[i] = qualifier.getField(srcBuffer);
        }
        return new ReadIndexesSubRequest(variation, indexes);
    }
  }

  List<ReadSubRequest> getSubRequests() {
    return subRequests;
  }

  @Override
  void encode(ByteBuffer destBuffer, EncodingState encodingState) {
    FunctionCode.READ.encode(destBuffer);
    SubMessage.encodeSubMessages(destBuffer, encodingState, subRequests);
  }

  /** One object header of a read request; as a sub-message it encodes the header only. */
  abstract static class ReadSubRequest extends SubMessage {
    final Variation variation;

    ReadSubRequest(Variation variation) {
      this.variation = variation;
    }

    abstract Qualifier qualifier();

    /** The range, count and index fields that follow the qualifier. */
    abstract int[] fields();

    abstract void checkArguments();

    @Override
    boolean encode(ByteBuffer destBuffer, EncodingState encodingState) {
      Qualifier qualifier = qualifier();
      int[] fields = fields();
      if (destBuffer.remaining() < 3 + fields.length * qualifier.fieldSize()) {
        return false;
      }
      variation.encode(destBuffer);
      qualifier.encode(destBuffer);
      for (int field : fields) {
        qualifier.putField(destBuffer, field);
      }
      return true;
    }
  }

  /** All points of a variation (qualifier 0x06), or at most limit of them (0x07, 0x08). */
  static final class ReadAllSubRequest extends ReadSubRequest {
    private final int limit;

    ReadAllSubRequest(Variation variation, int limit) {
      super(variation);
      this.limit = limit;
    }

    /** -1 for none. */
    int limit() {
      return limit;
    }

    boolean isReadAllWoLimit0x06() {
      return limit < 0;
    }

    @Override
    Qualifier qualifier() {
      return isReadAllWoLimit0x06() ? Qualifier.ALL : Qualifier.count(limit);
    }

    @Override
    int[] fields() {
      return isReadAllWoLimit0x06() ? new int[0] : new int[] {limit};
    }

    @Override
    void checkArguments() {
      if (limit != -1) {
        Dnp3ArgumentChecker.checkLimit(limit);
      }
    }
  }

  /** The points of the indexes start to stop (qualifier 0x00, 0x01). */
  static final class ReadRangeSubRequest extends ReadSubRequest {
    private final int start;
    private final int stop;

    ReadRangeSubRequest(Variation variation, int start, int stop) {
      super(variation);
      this.start = start;
      this.stop = stop;
    }

    int start() {
      return start;
    }

    int stop() {
      return stop;
    }

    @Override
    Qualifier qualifier() {
      return Qualifier.startStop(stop);
    }

    @Override
    int[] fields() {
      return new int[] {start, stop};
    }

    @Override
    void checkArguments() {
      Dnp3ArgumentChecker.checkRange(start, stop);
    }
  }

  /** The points of the given indexes (qualifier 0x17, 0x28). */
  static final class ReadIndexesSubRequest extends ReadSubRequest {
    private final int[] indexes;

    ReadIndexesSubRequest(Variation variation, int[] indexes) {
      super(variation);
      this.indexes = indexes;
    }

    int[] indexes() {
      return indexes;
    }

    @Override
    Qualifier qualifier() {
      int maxValue = indexes.length;
      for (int index : indexes) {
        maxValue = Math.max(maxValue, index);
      }
      return Qualifier.countIndex(maxValue);
    }

    @Override
    int[] fields() {
      int[] fields = new int[indexes.length + 1];
      fields[0] = indexes.length;
      System.arraycopy(indexes, 0, fields, 1, indexes.length);
      return fields;
    }

    @Override
    void checkArguments() {
      Dnp3ArgumentChecker.checkIndexes(indexes);
    }
  }

  public static final class Builder {
    private final List<ReadSubRequest> subRequests = new ArrayList<>();

    private Builder() {}

    /** Reads the events of classes 1, 2 and 3, then the static data (class 0). */
    public Builder integrityPoll() {
      return readAll(Variation.CLASS_1)
          .readAll(Variation.CLASS_2)
          .readAll(Variation.CLASS_3)
          .readAll(Variation.CLASS_0);
    }

    public Builder readAll(Variation variation) {
      subRequests.add(new ReadAllSubRequest(variation, -1));
      return this;
    }

    public Builder readAllWithLimit(Variation variation, int limit) {
      subRequests.add(new ReadAllSubRequest(variation, limit));
      return this;
    }

    public Builder readRange(Variation variation, int start, int stop) {
      subRequests.add(new ReadRangeSubRequest(variation, start, stop));
      return this;
    }

    public Builder readIndexes(Variation variation, int[] indexes) {
      subRequests.add(new ReadIndexesSubRequest(variation, indexes));
      return this;
    }

    /** Reads the single point of an indexless group: qualifier 0x07 with count 1. */
    public Builder readIndexless(Variation variation) {
      return readAllWithLimit(variation, 1);
    }

    /** Throws IllegalArgumentException for an index, range or limit out of the 16-bit bounds. */
    public ReadRequest build() {
      for (ReadSubRequest subRequest : subRequests) {
        subRequest.checkArguments();
      }
      return new ReadRequest(this);
    }
  }
}
