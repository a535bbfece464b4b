package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds a WRITE function code followed by one or more object headers; building with nothing added
 * fails.
 */
public class WriteRequest extends Request {

  private final List<PointMessage.PointSubMessage> subRequests;

  private WriteRequest(Builder builder) {
    // Copied so later builder calls do not change a built request.
    this.subRequests = new ArrayList<>(builder.subRequests);

    if (subRequests.size() == 0) {
      throw new IllegalArgumentException("Request is empty.");
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  void encode(ByteBuffer destBuffer, EncodingState encodingState) {
    FunctionCode.WRITE.encode(destBuffer);
    SubMessage.encodeSubMessages(destBuffer, encodingState, subRequests);
  }

  public static class Builder {

    final List<PointMessage.PointSubMessage> subRequests = new ArrayList<>();

    private Builder() {}

    private static Collection<List<DataPoint>> splitByStaticGroupAndType(List<DataPoint> points) {
      // Groups by static group and value type, since each header uses one variation. The order of
      // the groups follows the HashMap and is not the input order.
      return points
          .stream()
          .collect(
              Collectors.groupingBy(
                  dp ->
                      new AbstractMap.SimpleImmutableEntry<>(
                          dp.address().group(),
                          DpType.of(dp.value()))))
          .values();
    }

    private static Variation getVariation(DataPoint dp) {
      DpType dpType = DpType.of(dp.value());
      // Prefers the variation without flags and falls back to the one with flags; throws if
      // neither exists for the group and value type.
      return Variation.getStaticVariationFrom(dp.address().group(), dpType, false)
          .orElseGet(
              () ->
                  Variation.getStaticVariationFrom(dp.address().group(), dpType, true)
                      .orElseThrow(
                          () ->
                              new IllegalArgumentException(
                                  "No variation exists for data point: " + dp)));
    }

    /**
     * Starts a new range whenever an index is not exactly one more than the one before, keeping
     * input order. For indexes 3, 4, 5, 9, 2 this gives [3,4,5], [9], [2]. An empty list gives no
     * ranges; -99 only makes the first point open a range.
     */
    private static List<List<DataPoint>> splitIntoRanges(List<DataPoint> dataPoints) {
      List<List<DataPoint>> dataPointRanges = new ArrayList<>();
      List<DataPoint> currentRange = null;
      int prevIndex = -99;
      for (DataPoint dp : dataPoints) {
        if (dp.address().index() != prevIndex + 1) {
          currentRange = new ArrayList<>();
          dataPointRanges.add(currentRange);
        }
        assert currentRange != null;
        currentRange.add(dp);
        prevIndex = dp.address().index();
      }
      return dataPointRanges;
    }

    public Builder writeIndexPrefixed(List<DataPoint> points) {
      Objects.requireNonNull(points);
      for (List<DataPoint> dataPointsWithCommonVariation : splitByStaticGroupAndType(points)) {
        subRequests.add(
            new PointMessage.PointIndexesSubMessage(
                getVariation(dataPointsWithCommonVariation.get(0)),
                dataPointsWithCommonVariation));
      }
      return this;
    }

    public Builder writeIndexPrefixed(DataPoint... points) {
      return writeIndexPrefixed(Arrays.asList(points));
    }

    public Builder writeRanges(List<DataPoint> points) {
      Objects.requireNonNull(points);
      for (List<DataPoint> dataPointsWithCommonVariation : splitByStaticGroupAndType(points)) {
        for (List<DataPoint> dataPointRange : splitIntoRanges(dataPointsWithCommonVariation)) {
          subRequests.add(
              new PointMessage.PointRangeSubMessage(
                  getVariation(dataPointRange.get(0)), dataPointRange));
        }
      }
      return this;
    }

    public Builder writeRanges(DataPoint... dataPoints) {
      return writeRanges(Arrays.asList(dataPoints));
    }

    public Builder writeIndexless(DataPoint point) {
      Objects.requireNonNull(point);
      final Variation variation = getVariation(point);
      // Only groups without indexes, such as time and date, can be written as a single point with
      // no index.
      if (!variation.isIndexless()) {
        throw new IllegalArgumentException(
            "Variation does not contain a single indexless data point: " + variation);
      }
      subRequests.add(new PointMessage.PointIndexlessDpSubMessage(variation, point));
      return this;
    }

    public Builder writeTime(Instant instant) {
      ObjectsHelper.requireNonNullWithName(instant, "instant");
      return writeIndexless(
          DataPoint.of(StaticGroup.TIME_AND_DATE, -1, AbsoluteTime.valueOf(instant)));
    }

    public Builder clearDeviceRestartIndication() {
      // Each of these adds its own range header holding one packed bit set to false.
      return writeRanges(DataPoint.of(StaticGroup.INTERNAL_INDICATION, 7, Binary.FALSE));
    }

    public Builder clearNeedTimeIndication() {
      return writeRanges(DataPoint.of(StaticGroup.INTERNAL_INDICATION, 4, Binary.FALSE));
    }

    public WriteRequest build() {
      return new WriteRequest(this);
    }
  }
}
