/*
 * Builds and encodes a DNP3 WRITE request from data points. Each Builder method splits the given
 * points by static group and type through DataPoint.splitByStaticGroupAndType. It then appends one
 * sub-message per group for index-prefixed writes, or one per run of consecutive indexes for range
 * writes. Indexless points such as the time go in as single sub-messages. build copies the
 * accumulated list and rejects an empty one. encode writes the WRITE function code and then the
 * sub-messages in the order they were added.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The master sends a {@code WriteRequest} to write data to an outstation. */
public class WriteRequest extends Request {

  /**
   * This is a copy of the builder's list, so points added to the builder later do not change a
   * request that has already been built.
   */
  private final List<PointMessage.PointSubMessage> subRequests;

  private WriteRequest(Builder builder) {
    this.subRequests = new ArrayList<>(builder.subRequests);

    // The check runs on the copy, so calling build before any write method throws
    // IllegalArgumentException.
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

    /**
     * Starts a new range whenever an index is not the previous index plus one; the starting value
     * -99 makes the first ordinary non-negative index open a range. Points are not sorted, so
     * indexes 3, 4, 5, 9, 10, 4 give [3,4,5], [9,10] and [4], and a repeated index starts a new
     * range.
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
        assert (currentRange != null);
        currentRange.add(dp);
        prevIndex = dp.address().index();
      }
      return dataPointRanges;
    }

    /**
     * Add index prefixed points (see DNP3 specification).
     *
     * @param points the points
     */
    public Builder writeIndexPrefixed(List<DataPoint> points) {
      Objects.requireNonNull(points);

      for (List<DataPoint> dataPointsWithCommonVariation :
          DataPoint.splitByStaticGroupAndType(points)) {

        // The variation for the whole group is taken from its first point, since all points in the
        // group share a static group and type.
        subRequests.add(
            new PointMessage.PointIndexesSubMessage(
                dataPointsWithCommonVariation.get(0).getVariation(), dataPointsWithCommonVariation));
      }

      return this;
    }

    /**
     * Add index prefixed points (see DNP3 specification).
     *
     * @param points the points
     */
    public Builder writeIndexPrefixed(DataPoint... points) {
      return writeIndexPrefixed(Arrays.asList(points));
    }

    /**
     * Add points as range (see DNP3 specification).
     *
     * @param points the points
     */
    public Builder writeRanges(List<DataPoint> points) {
      Objects.requireNonNull(points);

      for (List<DataPoint> dataPointsWithCommonVariation :
          DataPoint.splitByStaticGroupAndType(points)) {
        // One range sub-message is added per consecutive run, so a non-contiguous list produces
        // several sub-messages of the same variation.
        for (List<DataPoint> dataPointRange : splitIntoRanges(dataPointsWithCommonVariation)) {
          subRequests.add(
              new PointMessage.PointRangeSubMessage(
                  dataPointRange.get(0).getVariation(), dataPointRange));
        }
      }

      return this;
    }

    /**
     * Add points as range (see DNP3 specification).
     *
     * @param dataPoints the data points
     */
    public Builder writeRanges(DataPoint... dataPoints) {
      return writeRanges(Arrays.asList(dataPoints));
    }

    public Builder writeIndexless(DataPoint point) {
      Objects.requireNonNull(point);

      Variation variation = point.getVariation();
      // Rejects points whose static group has indexes, and points with no static group.
      if (!variation.isIndexless()) {
        throw new IllegalArgumentException(
            "Variation does not contain a single indexless data point: " + variation);
      }
      subRequests.add(new PointMessage.PointIndexlessDpSubMessage(variation, point));
      return this;
    }

    /**
     * Writes the time and date group 50 variation 1.
     *
     * @param instant instant
     */
    public Builder writeTime(Instant instant) {
      ObjectsHelper.requireNonNullWithName(instant, "instant");
      // Index -1 is used because an indexless sub-message carries no index.
      return writeIndexless(
          DataPoint.of(StaticGroup.TIME_AND_DATE, -1, AbsoluteTime.valueOf(instant)));
    }

    public Builder clearDeviceRestartIndication() {
      // Writes false to the internal indication point at this index as a one-point range
      // sub-message.
      return writeRanges(DataPoint.of(StaticGroup.INTERNAL_INDICATION, 7, Binary.FALSE));
    }

    public Builder clearNeedTimeIndication() {
      return writeRanges(DataPoint.of(StaticGroup.INTERNAL_INDICATION, 4, Binary.FALSE));
    }

    /**
     * The builder keeps its list, so each later build call includes all points added so far.
     */
    public WriteRequest build() {
      return new WriteRequest(this);
    }
  }
}
