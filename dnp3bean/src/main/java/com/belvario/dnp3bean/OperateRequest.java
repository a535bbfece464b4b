package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The objects of a select/operate or direct operate: group 41 analog outputs, index-prefixed, one
 * object header per value type.
 */
public final class OperateRequest {

  /** IIN bits that tell that the outstation did not carry out a step. */
  private static final Set<InternalIndication> ERROR_INDICATIONS =
      EnumSet.of(
          InternalIndication.NO_FUNC_CODE_SUPPORT,
          InternalIndication.OBJECT_UNKNOWN,
          InternalIndication.PARAMETER_ERROR,
          InternalIndication.ALREADY_EXECUTING);

  private final List<PointMessage.PointSubMessage> subMessages = new ArrayList<>();

  private OperateRequest(Builder builder) {
    for (List<DataPoint> dataPointsWithCommonVariation :
        DataPoint.splitByStaticGroupAndType(builder.dataPoints)) {
      subMessages.add(
          new PointMessage.PointIndexesSubMessage(
              dataPointsWithCommonVariation.get(0).getVariation(), dataPointsWithCommonVariation));
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /** The request of one step, SELECT, OPERATE or DIRECT_OPERATE, with the same objects. */
  Request step(FunctionCode functionCode) {
    return new Request() {
      @Override
      void encode(ByteBuffer destBuffer, EncodingState encodingState) {
        functionCode.encode(destBuffer);
        SubMessage.encodeSubMessages(destBuffer, encodingState, subMessages);
      }
    };
  }

  /**
   * Returns the IIN of a step's response, or throws when its IIN has an error bit or an echoed
   * control status is not success.
   */
  static Set<InternalIndication> checkResponse(List<Response> fragments, boolean select)
      throws Dnp3OperateException {
    final ReadResponse response = new ReadResponse(fragments);
    boolean failed =
        response.internalIndications().stream().anyMatch(ERROR_INDICATIONS::contains);
    for (DataPoint dataPoint : response.dataPoints()) {
      if (dataPoint.value() instanceof AnalogControl
          && ((AnalogControl) dataPoint.value()).status() != 0) {
        failed = true;
      }
    }
    if (failed) {
      throw new Dnp3OperateException(
          select, response.internalIndications(), response.dataPoints());
    }
    return response.internalIndications();
  }

  public enum OperationMode {
    /** Select, then operate the selected outputs. */
    SELECT,
    /** Direct operate, without a select. */
    DIRECT
  }

  public static final class Builder {

    private final List<DataPoint> dataPoints = new ArrayList<>();

    private Builder() {}

    /** Adds an analog output; its value type (int32, int16, float, double) sets the variation. */
    public Builder operateAnalogOutput(int index, AnalogValue value) {
      dataPoints.add(DataPoint.of(StaticGroup.ANALOG_OUTPUT, index, AnalogControl.of(value)));
      return this;
    }

    public OperateRequest build() {
      return new OperateRequest(this);
    }
  }
}
