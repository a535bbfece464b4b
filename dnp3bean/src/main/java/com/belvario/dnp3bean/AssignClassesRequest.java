package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.util.Dnp3ArgumentChecker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns event classes to the points of static groups: per assignment a group 60 class header,
 * then the points it applies to.
 */
public final class AssignClassesRequest extends Request {

  private final List<SubMessage> headers;

  private AssignClassesRequest(Builder builder) {
    this.headers = new ArrayList<>(builder.headers);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  void encode(ByteBuffer destBuffer, EncodingState encodingState) {
    FunctionCode.ASSIGN_CLASS.encode(destBuffer);
    SubMessage.encodeSubMessages(destBuffer, encodingState, headers);
  }

  public static final class Builder {

    private final List<SubMessage> headers = new ArrayList<>();

    private Builder() {}

    /** Assigns the class to all points of the group (qualifier 0x06). */
    public Builder assignClassToStaticGroup(EventClass eventClass, StaticGroup staticGroup) {
      headers.add(classHeader(eventClass));
      headers.add(new ReadRequest.ReadAllSubRequest(anyVariation(staticGroup), -1));
      return this;
    }

    /** Assigns the class to the points start to stop of the group (qualifier 0x00 or 0x01). */
    public Builder assignClassToRange(
        EventClass eventClass, StaticGroup staticGroup, int start, int stop) {
      Dnp3ArgumentChecker.checkRange(start, stop);
      headers.add(classHeader(eventClass));
      headers.add(new ReadRequest.ReadRangeSubRequest(anyVariation(staticGroup), start, stop));
      return this;
    }

    public AssignClassesRequest build() {
      return new AssignClassesRequest(this);
    }

    /** Class 0 (no events) for {@link EventClass#NONE}. */
    private static SubMessage classHeader(EventClass eventClass) {
      final Variation classVariation;
      switch (eventClass) {
        case CLASS_1:
          classVariation = Variation.CLASS_1;
          break;
        case CLASS_2:
          classVariation = Variation.CLASS_2;
          break;
        case CLASS_3:
          classVariation = Variation.CLASS_3;
          break;
        default:
          classVariation = Variation.CLASS_0;
      }
      return new ReadRequest.ReadAllSubRequest(classVariation, -1);
    }

    private static Variation anyVariation(StaticGroup staticGroup) {
      return Variation.getStaticAnyVariationFrom(staticGroup)
          .orElseThrow(
              () -> new IllegalArgumentException("Static group has no any variation: " + staticGroup));
    }
  }
}
